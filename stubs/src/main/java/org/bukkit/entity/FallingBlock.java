// Stand-in for the Bukkit API type org.bukkit.entity.FallingBlock: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {
    BlockData getBlockData();
}
