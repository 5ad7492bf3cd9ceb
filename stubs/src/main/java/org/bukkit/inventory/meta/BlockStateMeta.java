// Stand-in for the Bukkit API type org.bukkit.inventory.meta.BlockStateMeta: an item that carries a block state
// (e.g. a shulker box).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    BlockState getBlockState();
}
