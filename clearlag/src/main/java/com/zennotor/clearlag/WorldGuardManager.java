/*
 * Answers location queries from WorldGuard regions, using a settings map keyed by lowercase region
 * ID. Both public queries take the regions applying at the location's block and consult only those
 * with a map entry. A world without a region manager yields the defaults: not immune and limits of
 * -1.
 */
package com.zennotor.clearlag;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.Map;

import org.bukkit.Location;

public class WorldGuardManager {

    /**
     * A negative limit means that limit is not set for the region.
     */
    public static class RegionSettings {
        public final boolean clearImmune;
        public final int hostileMobLimit;
        public final int passiveMobLimit;

        public RegionSettings(boolean clearImmune, int hostileMobLimit, int passiveMobLimit) {
            this.clearImmune = clearImmune;
            this.hostileMobLimit = hostileMobLimit;
            this.passiveMobLimit = passiveMobLimit;
        }
    }

    private final Map<String, RegionSettings> regionSettings;

    public WorldGuardManager(Map<String, RegionSettings> regionSettings) {
        this.regionSettings = regionSettings;
    }

    private ApplicableRegionSet getRegionsAt(Location location) {
        RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
        RegionManager manager = container.get(BukkitAdapter.adapt(location.getWorld()));
        // Null here is passed on, and both callers then return their defaults.
        if (manager == null) return null;
        BlockVector3 point = BukkitAdapter.asBlockVector(location);
        return manager.getApplicableRegions(point);
    }

    // Returns true if ANY region at the location is clear-immune
    public boolean isClearImmune(Location location) {
        ApplicableRegionSet regions = getRegionsAt(location);
        if (regions == null) return false;
        for (ProtectedRegion region : regions) {
            // IDs are lowercased with the default locale, so map keys must be stored lowercase to
            // match.
            RegionSettings settings = regionSettings.get(region.getId().toLowerCase());
            if (settings != null && settings.clearImmune) return true;
        }
        return false;
    }

    // Returns [hostileLimit, passiveLimit] from the first configured region with limit >= 0
    // Returns [-1, -1] if no limit is configured for this area
    public int[] getSpawnLimits(Location location) {
        ApplicableRegionSet regions = getRegionsAt(location);
        if (regions == null) return new int[]{-1, -1};
        for (ProtectedRegion region : regions) {
            RegionSettings settings = regionSettings.get(region.getId().toLowerCase());
            // The pair is returned as a whole: a region set to 5 hostile and -1 passive yields [5,
            // -1], and later regions' passive limits are never read; which region comes first
            // follows the set's iteration order.
            if (settings != null && (settings.hostileMobLimit >= 0 || settings.passiveMobLimit >= 0)) {
                return new int[]{settings.hostileMobLimit, settings.passiveMobLimit};
            }
        }
        return new int[]{-1, -1};
    }
}
