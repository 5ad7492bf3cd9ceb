/*
 * Drives the plug-in's periodic optimisation tasks on the shared server and checks their effects
 * on entities, chunks and the log. The first test sets the AI optimisation, projectile limiter and
 * anti-physics checks to one-second intervals. It then spawns near and far mobs, projectiles and a
 * falling-block flood around one player and checks which entities go and which stay. The second
 * test enables auto-unload and periodic mob-cap enforcement, runs the server past their start
 * delay, and checks the unloaded chunk and the zombie counts.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

import standin.StandInWorld;

/** Mob AI optimisation, projectile limiter, anti-physics, auto-unload and mob-cap enforcement. */
class OptimisationTasksTest extends StandInTest {

    /**
     * Spawns count entities at (x, 64, z) in "world" through server.spawn with the CURED reason
     * and returns the spawned list.
     */
    private List<Entity> spawnAt(EntityType type, double x, double z, int count) {
        return server.spawn(type, new Location(server.getWorld("world"), x, 64, z), count, SpawnReason.CURED);
    }

    /**
     * Counts zombies in "world" strictly less than 16 blocks from (x, z) on both X and Z. For
     * example, (40, 40) counts zombies with X and Z between 24 and 56, which covers the 8 zombies
     * spawned into chunk (2, 2).
     */
    private long zombiesNear(double x, double z) {
        return server.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.ZOMBIE
                && Math.abs(e.getLocation().getX() - x) < 16 && Math.abs(e.getLocation().getZ() - z) < 16).count();
    }

    @Test
    void farMobsOldProjectilesAndFallingBlockFloodsAreHandled() throws Exception {
        // Auto-clear and the updater are off, so only the optimisation tasks remove entities.
        // Projectiles older than 1 s are checked every second, and a threshold of 3 means the 5
        // falling blocks below exceed it.
        start("auto-updater.enabled", false, "auto-clear.enabled", false,
                "optimizations.ai-optimization.check-interval-seconds", 1,
                "optimizations.projectile-limiter.enabled", true, "optimizations.projectile-limiter.max-age-seconds", 1,
                "optimizations.projectile-limiter.check-interval-seconds", 1,
                "optimizations.anti-physics-abuse.enabled", true, "optimizations.anti-physics-abuse.threshold", 3);
        // The zombie at (5, 5) is expected to stay as near this player, while the unnamed zombie
        // at (200, 200) is expected to be removed as far.
        player("Steve", false);
        Entity near = spawn(EntityType.ZOMBIE, 5, 64, 5, 1).get(0);
        Entity far = spawn(EntityType.ZOMBIE, 200, 64, 200, 1).get(0);
        // The zombie is spawned and named inside one server task, so it already carries its custom
        // name when the next AI check can see it; it is expected to survive though it is as far as
        // the removed one.
        Entity named = sync(() -> {
            Entity zombie = spawn(EntityType.ZOMBIE, 200, 64, 200, 1).get(0);
            zombie.setCustomName("Bob");
            return zombie;
        });
        Entity villager = spawn(EntityType.VILLAGER, 200, 64, 200, 1).get(0);
        // The arrow and the trident spawn at the same spot, but only the arrow is expected to be
        // removed once it is older than 1 s.
        Entity arrow = spawn(EntityType.ARROW, 2, 64, 2, 1).get(0);
        Entity trident = spawn(EntityType.TRIDENT, 2, 64, 2, 1).get(0);
        assertEquals(5, spawn(EntityType.FALLING_BLOCK, 0, 80, 0, 5).size());

        assertTrue(waitUntil(() -> !far.isValid() && !arrow.isValid(), 100));
        assertTrue(near.isValid() && named.isValid() && villager.isValid() && trident.isValid());

        String triggered = "WARNING [ClearLag] [Anti-Physics-Abuse] Triggered! 5 falling blocks detected.";
        assertTrue(waitUntil(() -> log.contains(triggered), 20), log.toString());
        // Once the flood has triggered, a further falling block is not spawned at all, so the
        // returned list is empty.
        assertEquals(List.of(), spawn(EntityType.FALLING_BLOCK, 0, 80, 0, 1));
        assertEquals(List.of(Material.SAND), server.getWorld("world").getEntitiesByClass(Item.class).stream()
                .map(i -> i.getItemStack().getType()).toList());
    }

    @Test
    void autoUnloadAndMobCapEnforcementRunAfterTheirStartDelay() throws Exception {
        // AI optimisation is off so it does not remove the far zombies. At most 10 hostiles are
        // allowed per 4 chunks, and a chunk unloads with more than 5 entities when no player is
        // within 100 blocks.
        start("auto-updater.enabled", false, "auto-clear.enabled", false, "optimizations.ai-optimization.enabled", false,
                "optimizations.mob-spawn-limiter.hostile-limit-per-4-chunks", 10,
                "optimizations.mob-spawn-limiter.periodic-enforcement.enabled", true,
                "optimizations.mob-spawn-limiter.periodic-enforcement.check-interval-seconds", 1,
                "auto-unload.enabled", true, "auto-unload.check-interval-seconds", 1, "auto-unload.entity-threshold", 5,
                "auto-unload.min-player-distance", 100.0);
        StandInWorld world = server.world("world");
        // The player stands at (-40, -40), among the 12 zombies, so their chunk is kept. The 8
        // zombies at (40, 40) are about 113 blocks away (80 on each axis), beyond 100, so their
        // chunk is the one unloaded.
        server.addPlayer("Steve", false, List.of(), new Location(world, -40, 64, -40));
        // 40 / 16 puts these in chunk (2, 2); the 12 below fall in chunk (-3, -3), and enforcement
        // must trim them to the limit of 10.
        spawnAt(EntityType.ZOMBIE, 40, 40, 8);
        spawnAt(EntityType.ZOMBIE, -40, -40, 12);

        // Both tasks first run a minute (1200 ticks) after they start.
        server.sprint(1300);
        assertTrue(waitUntil(() -> log.contains("INFO [ClearLag] Auto-Unload Task: Unloaded 1 laggy chunks."), 1400),
                log.toString());
        assertFalse(world.isChunkLoaded(2, 2));
        assertEquals(0, zombiesNear(40, 40));
        assertTrue(waitUntil(() -> zombiesNear(-40, -40) == 10, 100));
        // The unloaded chunk kept its mobs.
        assertEquals(8, sync(() -> {
            // Loading chunk (2, 2) again inside the server task brings its entities back into the
            // world before counting, showing the unload kept them rather than deleting them.
            world.getChunkAt(2, 2);
            return zombiesNear(40, 40);
        }));
    }
}
