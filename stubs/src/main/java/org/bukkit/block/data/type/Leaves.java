// Stand-in for the Bukkit API type org.bukkit.block.data.type.Leaves: a leaf block's distance to a log and persistence.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Leaves extends BlockData {
    int getDistance();

    boolean isPersistent();
}
