// Stand-in for the Bukkit API type org.bukkit.Chunk: only the members this plug-in calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Entity[] getEntities();

    BlockState[] getTileEntities();

    boolean unload(boolean save);
}
