package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Job 28: spawn limits per area, world and type, exempt reasons; spawner, breeding, vehicle, armor stand, tile entity limits. */
class SpawnLimitsTest extends StandInTest {
    /** Mob AI optimisation removes every mob far from players, so it is off where mobs must stay to be counted. */
    private static final String NO_AI_OPTIMISATION = "optimizations.ai-optimization.enabled";

    @Test
    void areaLimitCancelsPastTheLimitAndExemptReasonsPass() throws Exception {
        start(NO_AI_OPTIMISATION, false, "optimizations.mob-spawn-limiter.hostile-limit-per-4-chunks", 3);
        assertEquals(List.of("Spawned 3 of 4 ZOMBIE in world (1 cancelled)"), console("spawn zombie world 8 64 8 4"));
        // CURED is exempt by default; passive mobs are counted apart; the neighbour chunks count too.
        assertEquals(List.of("Spawned 1 of 1 ZOMBIE in world"), console("spawn zombie world 8 64 8 1 cured"));
        assertEquals(List.of("Spawned 2 of 2 COW in world"), console("spawn cow world 8 64 8 2"));
        assertEquals(List.of("Spawned 0 of 1 SKELETON in world (1 cancelled)"), console("spawn skeleton world 24 64 8"));
        assertEquals(List.of("Spawned 1 of 1 SKELETON in world"), console("spawn skeleton world 40 64 8"));
    }

    @Test
    void perWorldLimitAndPerTypeCapAcrossWorlds() throws Exception {
        start(NO_AI_OPTIMISATION, false, "optimizations.mob-spawn-limiter.per-world.world_nether.hostile-limit-per-4-chunks", 1,
                "optimizations.mob-spawn-limiter.per-type-mob-caps.enabled", true,
                "optimizations.mob-spawn-limiter.per-type-mob-caps.limits.SKELETON", 2);
        assertEquals(List.of("Spawned 1 of 2 ZOMBIE in world_nether (1 cancelled)"),
                console("spawn zombie world_nether 8 64 8 2"));
        assertEquals(List.of("Spawned 2 of 2 ZOMBIE in world"), console("spawn zombie world 8 64 8 2"));
        assertEquals(List.of("Spawned 1 of 1 SKELETON in world"), console("spawn skeleton world 200 64 200"));
        assertEquals(List.of("Spawned 1 of 1 SKELETON in world_nether"), console("spawn skeleton world_nether 200 64 200"));
        assertEquals(List.of("Spawned 0 of 1 SKELETON in world (1 cancelled)"), console("spawn skeleton world 400 64 400"));
    }

    @Test
    void spawnerAndTileEntityLimitsWithBypass() throws Exception {
        start("spawner-limiter.enabled", true, "spawner-limiter.chunk-limit", 2,
                "tile-entity-limiter.enabled", true, "tile-entity-limiter.chunk-limit", 2);
        StandInPlayer alex = player("Alex", false);
        player("Op", true);
        console("setblock world 200 60 200 spawner");
        assertEquals(List.of("Spawned 1 of 1 ZOMBIE in world"), console("spawn zombie world 201 64 201 1 spawner"));
        console("setblock world 202 60 200 spawner");
        assertEquals(List.of("Spawned 0 of 1 ZOMBIE in world (1 cancelled)"),
                console("spawn zombie world 201 64 201 1 spawner"));
        assertEquals(List.of("Spawned 1 of 1 ZOMBIE in world"), console("spawn zombie world 201 64 201"));

        assertEquals(List.of("Alex placed CHEST at world 100 64 100"), console("place Alex chest 100 64 100"));
        assertEquals(List.of("Alex placed HOPPER at world 101 64 100"), console("place Alex hopper 101 64 100"));
        assertEquals(List.of("The placement was cancelled"), console("place Alex chest 102 64 100"));
        assertEquals(List.of("The tile entity limit for this chunk has been reached!"), alex.messages());
        assertEquals(List.of("Alex placed STONE at world 102 64 100"), console("place Alex stone 102 64 100"));
        assertEquals(List.of("Op placed CHEST at world 103 64 100"), console("place Op chest 103 64 100"));
    }

    @Test
    void breedingVehicleAndArmorStandLimits() throws Exception {
        start("breeding-limiter.enabled", true, "breeding-limiter.chunk-limit", 2,
                "vehicle-limiter.enabled", true, "vehicle-limiter.minecart.chunk-limit", 2,
                "vehicle-limiter.excluded-worlds", List.of("world_nether"),
                "optimizations.item-frame-armor-stand-limiter.armor-stand.chunk-limit", 2);
        StandInPlayer alex = player("Alex", false);
        player("Op", true);
        spawn(EntityType.COW, 8, 64, 8, 1);
        assertTrue(console("breed cow world 8 64 8 Alex").get(0).startsWith("A baby COW was born"));
        assertEquals(List.of("The breeding was cancelled"), console("breed cow world 8 64 8 Alex"));
        assertEquals(List.of("The breeding limit for this chunk has been reached!"), alex.messages());
        assertTrue(console("breed cow world 8 64 8 Op").get(0).startsWith("A baby COW was born"));
        assertEquals(3, server.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.COW).count());

        assertEquals(List.of("Spawned 2 of 3 MINECART in world (1 cancelled)"), console("spawn minecart world 100 64 100 3"));
        assertEquals(List.of("Spawned 3 of 3 MINECART in world_nether"), console("spawn minecart world_nether 100 64 100 3"));
        assertEquals(List.of("Spawned 2 of 3 ARMOR_STAND in world (1 cancelled)"),
                console("spawn armor_stand world 200 64 200 3"));
    }
}
