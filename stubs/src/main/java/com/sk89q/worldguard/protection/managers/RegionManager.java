// Stand-in for the WorldGuard API type com.sk89q.worldguard.protection.managers.RegionManager: the regions of one
// world.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    /** Adds the region, replacing one with the same id (ids ignore case). */
    public synchronized void addRegion(ProtectedRegion region) {
        regions.put(region.getId().toLowerCase(Locale.ROOT), region);
    }

    /** Removes the region with the id (ignoring case); returns what was removed (empty or one region). */
    public synchronized Set<ProtectedRegion> removeRegion(String id) {
        ProtectedRegion removed = regions.remove(id.toLowerCase(Locale.ROOT));
        return removed == null ? Set.of() : Set.of(removed);
    }

    /** The regions by lower-cased id, a copy in the order they were added. */
    public synchronized Map<String, ProtectedRegion> getRegions() {
        return new LinkedHashMap<>(regions);
    }

    /** The regions that contain the position, in the order they were added. */
    public synchronized ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> applicable = new ArrayList<>();
        for (ProtectedRegion region : regions.values()) {
            if (region.contains(position)) {
                applicable.add(region);
            }
        }
        return applicable::iterator;
    }
}
