// Stand-in for the WorldEdit API type com.sk89q.worldedit.bukkit.BukkitAdapter: converts Bukkit worlds and locations.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import org.bukkit.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    /** The WorldEdit view of a Bukkit world; two views of the same world are equal. */
    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(world.getName());
    }

    public static BlockVector3 asBlockVector(Location location) {
        return BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private record BukkitWorld(String getName) implements World {
    }
}
