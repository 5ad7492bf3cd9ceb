// Stand-in for the Bukkit API type org.bukkit.block.data.BlockData: only the members this plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
