package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.ExperienceOrb;
import org.junit.jupiter.api.Test;

/** XP orb merging (optimizations.xp-orb-merge.*): orbs spawned close together become one orb. */
class XpOrbMergeTest extends StandInTest {

    @Test
    void orbsSpawnedCloseTogetherBecomeOneHoldingTheirTotal() throws Exception {
        start("auto-updater.enabled", false, "optimizations.xp-orb-merge.enabled", true);
        console("xp 5 world 10 64 10 3");
        console("xp 7 world 12 64 10");
        waitTicks(5);
        assertEquals(List.of("22x1"), orbs("world"));
    }

    @Test
    void radiusCapCountedOrbsExcludedWorldsAndSweep() throws Exception {
        start("auto-updater.enabled", false, "optimizations.xp-orb-merge.enabled", true,
                "optimizations.xp-orb-merge.merge-radius", 3.0, "optimizations.xp-orb-merge.max-value-per-orb", 10,
                "optimizations.xp-orb-merge.excluded-worlds", List.of("World_Nether"),
                "optimizations.xp-orb-merge.sweep-interval-seconds", 1);
        sync(() -> {
            // 4 blocks apart: outside the radius of 3.
            orb("world", 0, 0, 2);
            orb("world", 4, 0, 2);
            // The 6 orb takes the 3 but not the 5, which would pass the cap of 10.
            orb("world", 0, 100, 6);
            orb("world", 0, 100, 5);
            orb("world", 0, 100, 3);
            // An orb standing for 3 orbs of 2 counts as 6.
            orb("world", 0, 200, 2).setCount(3);
            orb("world", 0, 200, 3);
            orb("world_nether", 0, 0, 2);
            orb("world_nether", 0, 0, 2);
            return null;
        });
        waitTicks(5);
        assertEquals(List.of("2x1", "2x1", "5x1", "9x1", "9x1"), orbs("world"));
        assertEquals(List.of("2x1", "2x1"), orbs("world_nether"));

        // Without the exclusion, the sweep (first run 100 ticks after the reload) merges the orbs that are there.
        editConfig("optimizations.xp-orb-merge.excluded-worlds", List.of());
        console("cl reload");
        waitTicks(110);
        assertEquals(List.of("4x1"), orbs("world_nether"));
    }

    private ExperienceOrb orb(String world, double x, double z, int experience) {
        return server.world(world).spawnOrb(new Location(server.getWorld(world), x, 64, z), experience);
    }

    /** The orbs of the world as "experience x count", sorted. */
    private List<String> orbs(String world) {
        return sync(() -> server.getWorld(world).getEntitiesByClass(ExperienceOrb.class).stream()
                .map(orb -> orb.getExperience() + "x" + orb.getCount()).sorted().toList());
    }
}
