// Stand-in for the Bukkit API type org.bukkit.block.BlockState: only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();

    Block getBlock();
}
