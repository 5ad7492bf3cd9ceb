package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * With worldguard-integration.enabled, a clear-immune region keeps its entities
 * through /clearlag clear, and a region's mob limits cancel spawns.
 */
class WorldGuardRegionsTest extends StandInTest {

    @Test
    void clearImmuneRegionKeepsItsEntities() throws Exception {
        startWithRegions(true);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 2);
        server.drop(Material.STONE, 3, new Location(server.getWorld("world"), -5, 64, -5));
        spawn(EntityType.ZOMBIE, 60, 64, 60, 2);
        server.drop(Material.DIRT, 3, new Location(server.getWorld("world"), 60, 64, 60));

        console("cl clear all");
        assertEquals(List.of("ITEM(STONE)", "ZOMBIE@10", "ZOMBIE@10"), remaining());
    }

    @Test
    void regionMobLimitsCancelSpawns() throws Exception {
        startWithRegions(true);
        // farm: at most 2 hostile and no passive mobs (over the 3x3 chunks around the spawn).
        assertEquals(2, spawn(EntityType.ZOMBIE, 110, 64, 110, 4).size());
        assertEquals(0, spawn(EntityType.COW, 120, 64, 120, 1).size());
        // The region sets only what it names; outside it the 4-chunk limits of config.yml apply.
        assertEquals(4, spawn(EntityType.ZOMBIE, 300, 64, 300, 4).size());
        assertEquals(1, spawn(EntityType.COW, 300, 64, 300, 1).size());
    }

    @Test
    void regionsIgnoredWhenDisabledOrWithoutWorldGuard() throws Exception {
        startWithRegions(false);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 1);
        assertEquals(1, spawn(EntityType.COW, 120, 64, 120, 1).size());
        // Animals are kept by a clear (bred exclusion); the zombie in "spawn" is not immune.
        console("cl clear all");
        assertEquals(List.of("COW@120"), remaining());

        with.remove("WorldGuard");
        restart("worldguard-integration.enabled", true);
        assertTrue(log.contains("WARNING [ClearLag] WorldGuard integration is enabled in config but WorldGuard is not installed!"));
        spawn(EntityType.ZOMBIE, 10, 64, 10, 1);
        assertEquals(1, spawn(EntityType.COW, 130, 64, 130, 1).size());
        console("cl clear all");
        assertEquals(List.of("COW@130"), remaining());
    }

    /**
     * Starts with WorldGuard: the region "spawn" around the world spawn (clear-immune, named "Spawn" in config.yml,
     * as ids ignore case) and "farm" (mob limits), defined in the console.
     */
    private void startWithRegions(boolean enabled) throws Exception {
        with.add("WorldGuard");
        // No mob AI optimisation: it would remove the mobs far from players.
        start("optimizations.ai-optimization.enabled", false, "worldguard-integration.enabled", enabled,
                "worldguard-integration.regions",
                Map.of("Spawn", Map.of("clear-immune", true),
                        "farm", Map.of("hostile-mob-limit", 2, "passive-mob-limit", 0)));
        console("rg define world spawn -20 0 -20 20 255 20");
        console("rg define world farm 100 0 100 140 255 140");
    }

    /** The entities left in "world" but players, sorted: items as ITEM(type), others as TYPE@x. */
    private List<String> remaining() {
        return sync(() -> server.getWorld("world").getEntities().stream().filter(e -> !(e instanceof Player))
                .map((Entity e) -> e instanceof Item item ? "ITEM(" + item.getItemStack().getType() + ")"
                        : e.getType() + "@" + e.getLocation().getBlockX())
                .sorted().toList());
    }
}
