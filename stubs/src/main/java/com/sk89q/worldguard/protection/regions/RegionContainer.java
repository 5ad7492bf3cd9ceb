// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.regions.RegionContainer: one region manager
// per world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** The world's region manager, created empty on first use. */
    public RegionManager get(World world) {
        return managers.computeIfAbsent(world.getName(), name -> new RegionManager());
    }

    /** Forgets every world's regions (the stand-in server calls this when it stops). */
    public void clear() {
        managers.clear();
    }
}
