/*
 * Drives the plug-in's spawn, placement and breeding limits through console spawn, breed and place
 * lines and reads their results. Each result line reports how many entities the fired events let
 * through and how many were cancelled. A limit is shown by first filling it and then making one
 * attempt past it, next to a case that must still pass: an exempt reason, another world, another
 * chunk, a block without a tile entity, or an op. Each test starts its own server with only the
 * config keys it needs.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Spawn limits (area, world, type, exempt reasons); spawner, breeding, vehicle, armor stand, item frame, tile entities. */
class SpawnLimitsTest extends StandInTest {
    /** Mob AI optimisation removes every mob far from players, so it is off where mobs must stay to be counted. */
    private static final String NO_AI_OPTIMISATION = "optimizations.ai-optimization.enabled";

    @Test
    void areaLimitCancelsPastTheLimitAndExemptReasonsPass() throws Exception {
        start(NO_AI_OPTIMISATION, false, "optimizations.mob-spawn-limiter.hostile-limit-per-4-chunks", 3);
        // With a hostile limit of 3, the first three zombies in chunk 0,0 pass and the fourth is
        // cancelled.
        assertConsole("spawn zombie world 8 64 8 4", "Spawned 3 of 4 ZOMBIE in world (1 cancelled)");
        // CURED is exempt by default; passive mobs are counted apart; the neighbour chunks count too.
        assertConsole("spawn zombie world 8 64 8 1 cured", "Spawned 1 of 1 ZOMBIE in world");
        assertConsole("spawn cow world 8 64 8 2", "Spawned 2 of 2 COW in world");
        // x=24 is chunk 1,0, next to chunk 0,0, so the three zombies there count and the skeleton
        // is cancelled.
        assertConsole("spawn skeleton world 24 64 8", "Spawned 0 of 1 SKELETON in world (1 cancelled)");
        // x=40 is chunk 2,0, where the count falls back under the limit, so the skeleton spawns.
        assertConsole("spawn skeleton world 40 64 8", "Spawned 1 of 1 SKELETON in world");
    }

    @Test
    void perWorldLimitAndPerTypeCapAcrossWorlds() throws Exception {
        start(NO_AI_OPTIMISATION, false,
                "optimizations.mob-spawn-limiter.per-world.world_nether.hostile-limit-per-4-chunks", 1,
                "optimizations.mob-spawn-limiter.per-type-mob-caps.enabled", true,
                "optimizations.mob-spawn-limiter.per-type-mob-caps.limits.SKELETON", 2);
        // Only world_nether gets a limit of 1, so its second zombie is cancelled while "world" on
        // the next line takes both.
        assertConsole("spawn zombie world_nether 8 64 8 2", "Spawned 1 of 2 ZOMBIE in world_nether (1 cancelled)");
        assertConsole("spawn zombie world 8 64 8 2", "Spawned 2 of 2 ZOMBIE in world");
        // These skeletons are placed far from the zombies so that only the SKELETON cap of 2 can
        // apply: one here and one in the nether reach it.
        assertConsole("spawn skeleton world 200 64 200", "Spawned 1 of 1 SKELETON in world");
        assertConsole("spawn skeleton world_nether 200 64 200", "Spawned 1 of 1 SKELETON in world_nether");
        // The third skeleton is cancelled even though it is in another world and far from the
        // other two, so the cap counts across worlds.
        assertConsole("spawn skeleton world 400 64 400", "Spawned 0 of 1 SKELETON in world (1 cancelled)");
    }

    @Test
    void spawnerAndTileEntityLimitsWithBypass() throws Exception {
        start("spawner-limiter.enabled", true, "spawner-limiter.chunk-limit", 2,
                "tile-entity-limiter.enabled", true, "tile-entity-limiter.chunk-limit", 2);
        StandInPlayer alex = player("Alex", false);
        player("Op", true);
        // Both spawner blocks sit in chunk 12,12, the chunk that also holds the spawns at 201,
        // 201.
        console("setblock world 200 60 200 spawner");
        assertConsole("spawn zombie world 201 64 201 1 spawner", "Spawned 1 of 1 ZOMBIE in world");
        console("setblock world 202 60 200 spawner");
        // Once there are two spawners in the chunk, a SPAWNER-reason spawn is cancelled, yet the
        // NATURAL spawn on the next line at the same spot passes, so only spawner spawns are
        // limited.
        assertConsole("spawn zombie world 201 64 201 1 spawner", "Spawned 0 of 1 ZOMBIE in world (1 cancelled)");
        assertConsole("spawn zombie world 201 64 201", "Spawned 1 of 1 ZOMBIE in world");

        // The chest and the hopper fill chunk 6,6 (block 100 >> 4) to its tile-entity limit of 2,
        // so a third container there is cancelled.
        assertConsole("place Alex chest 100 64 100", "Alex placed CHEST at world 100 64 100");
        assertConsole("place Alex hopper 101 64 100", "Alex placed HOPPER at world 101 64 100");
        assertConsole("place Alex chest 102 64 100", "The placement was cancelled");
        assertEquals(List.of("The tile entity limit for this chunk has been reached!"), alex.messages());
        // Stone has no tile entity, so it is placed in the full chunk.
        assertConsole("place Alex stone 102 64 100", "Alex placed STONE at world 102 64 100");
        // The op is not stopped by the limit in the same full chunk.
        assertConsole("place Op chest 103 64 100", "Op placed CHEST at world 103 64 100");
    }

    @Test
    void breedingVehicleArmorStandAndItemFrameLimits() throws Exception {
        start("breeding-limiter.enabled", true, "breeding-limiter.chunk-limit", 2,
                "vehicle-limiter.enabled", true, "vehicle-limiter.minecart.chunk-limit", 2,
                "vehicle-limiter.excluded-worlds", List.of("world_nether"),
                "optimizations.item-frame-armor-stand-limiter.armor-stand.chunk-limit", 2,
                "optimizations.item-frame-armor-stand-limiter.item-frame.chunk-limit", 1);
        StandInPlayer alex = player("Alex", false);
        player("Op", true);
        // The parent cow and the first baby make two cows in chunk 0,0, the breeding limit. Alex's
        // second breeding is then cancelled, while the op's breeding passes and brings the cows to
        // three.
        spawn(EntityType.COW, 8, 64, 8, 1);
        assertTrue(console("breed cow world 8 64 8 Alex").get(0).startsWith("A baby COW was born"));
        assertConsole("breed cow world 8 64 8 Alex", "The breeding was cancelled");
        assertEquals(List.of("The breeding limit for this chunk has been reached!"), alex.messages());
        assertTrue(console("breed cow world 8 64 8 Op").get(0).startsWith("A baby COW was born"));
        assertEquals(3, sync(() -> server.getWorld("world").getEntities().stream()
                .filter(e -> e.getType() == EntityType.COW).count()));

        // The minecart limit of 2 cancels the third minecart in "world", while world_nether is
        // excluded and takes all three.
        assertConsole("spawn minecart world 100 64 100 3", "Spawned 2 of 3 MINECART in world (1 cancelled)");
        assertConsole("spawn minecart world_nether 100 64 100 3", "Spawned 3 of 3 MINECART in world_nether");
        assertConsole("spawn armor_stand world 200 64 200 3", "Spawned 2 of 3 ARMOR_STAND in world (1 cancelled)");
        // The item-frame limit is 1, so a second frame in the same chunk, one block higher, is
        // cancelled.
        assertTrue(console("place Alex item_frame 300 64 300").get(0).startsWith("Alex placed an ITEM_FRAME"));
        assertConsole("place Alex item_frame 300 65 300", "The placement was cancelled");
        // A player's messages add up over the whole test, so the earlier breeding refusal is still
        // first.
        assertEquals(List.of("The breeding limit for this chunk has been reached!",
                "The item frame limit for this area has been reached."), alex.messages());
    }
}
