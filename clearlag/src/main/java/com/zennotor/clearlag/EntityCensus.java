package com.zennotor.clearlag;

import com.zennotor.clearlag.scheduler.PlatformScheduler;
import com.zennotor.clearlag.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Periodically counts entities per world and type, so callers do not have to walk the
 * whole entity list themselves. The counts are refreshed from a repeating task, but only
 * while something recently asked for them.
 *
 * <p>Each scan writes into a fresh map that is published in one step when the scan is done,
 * so readers only ever see complete snapshots.
 */
final class EntityCensus {

    /**
     * 100 ticks is 5 s only at 20 TPS; under lag the scans come further apart.
     */
    private static final long REFRESH_TICKS = 100L;      // 5 seconds
    private static final long IDLE_STOP_MILLIS = 60_000L; // stop scanning when nobody asks for a minute

    private final ClearLag plugin;
    /**
     * Each scan publishes a whole new map and never changes it afterwards, so readers can iterate
     * it without locking.
     */
    private volatile Map<String, Map<EntityType, Integer>> counts = Collections.emptyMap();
    // same scan, but for TileEntity block types
    private volatile Map<Material, Integer> tileEntities = Collections.emptyMap();
    private volatile long tilesLastUsed;
    // written by callers, read by the refresh task -> volatile
    private volatile long lastUsed;
    private ScheduledTask task;
    // guard against overlapping scans, where a scan may take several ticks
    private volatile boolean scanning;

    EntityCensus(ClearLag plugin) {
        this.plugin = plugin;
    }

    /** Entities of this type in a world as of the last scan (0 when unknown). */
    int count(World world, EntityType type) {
        touch();
        Map<EntityType, Integer> perWorld = counts.get(world.getName());
        // Worlds not covered by a finished scan, including every world before the first scan
        // completes, read as 0.
        return perWorld == null ? 0 : perWorld.getOrDefault(type, 0);
    }

    /** Entities of this type across all worlds. */
    int countAllWorlds(EntityType type) {
        touch();
        int total = 0;
        for (Map<EntityType, Integer> perWorld : counts.values()) {
            total += perWorld.getOrDefault(type, 0);
        }
        return total;
    }

    /** Entities in a world whose class is assignable to the given class. */
    int count(World world, Class<?> clazz) {
        touch();
        Map<EntityType, Integer> perWorld = counts.get(world.getName());
        if (perWorld == null) {
            return 0;
        }
        int total = 0;
        for (Map.Entry<EntityType, Integer> e : perWorld.entrySet()) {
            // Some entity types have no entity class; those are never matched.
            Class<? extends Entity> entityClass = e.getKey().getEntityClass();
            if (entityClass != null && clazz.isAssignableFrom(entityClass)) {
                total += e.getValue();
            }
        }
        return total;
    }

    /** TileEntity blocks (chests, furnaces, spawners, ...) matching the filter. */
    int countTileEntities(Predicate<Material> filter) {
        // Set before touch() so the next scan also walks TileEntities; until that scan completes,
        // the last tile snapshot, possibly stale or empty, is returned.
        tilesLastUsed = System.currentTimeMillis();
        touch();
        int total = 0;
        for (Map.Entry<Material, Integer> e : tileEntities.entrySet()) {
            if (filter.test(e.getKey())) {
                total += e.getValue();
            }
        }
        return total;
    }

    /**
     * Synchronized so concurrent first calls start one timer, not several; a later call after an
     * idle stop or shutdown() starts a new one.
     */
    private synchronized void touch() {
        lastUsed = System.currentTimeMillis();
        if (task == null) {
            // every 5 s
            task = PlatformScheduler.runGlobalTimer(t -> refresh(), 1L, REFRESH_TICKS);
        }
    }

    private void refresh() {
        // The timer cancels itself after a minute without reads.
        if (System.currentTimeMillis() - lastUsed > IDLE_STOP_MILLIS) {
            synchronized (this) {
                if (task != null) {
                    task.cancel();
                    task = null;
                }
            }
            return;                                   // nobody has asked for a while
        }

        // Cleared only by the completion callback of forEachChunk below.
        if (scanning) {
            return;                                   // previous scan still running
        }
        scanning = true;

        // collect the expensive TileEntity walk only while tile counts were asked for recently
        boolean withTiles = System.currentTimeMillis() - tilesLastUsed <= IDLE_STOP_MILLIS;

        // build into a fresh map and publish once - concurrent readers see only complete snapshots
        Map<String, Map<EntityType, Integer>> fresh = new HashMap<>();
        Map<Material, Integer> freshTiles = new EnumMap<>(Material.class);
        for (World world : PlatformScheduler.allWorlds()) {
            // Pre-seeded so every loaded world has an entry, even with no entities.
            fresh.put(world.getName(), new EnumMap<>(EntityType.class));
        }

        PlatformScheduler.forEachChunk(PlatformScheduler.allWorlds(), chunk -> {
            // computeIfAbsent still covers a world missing from the first list.
            Map<EntityType, Integer> perWorld = fresh.computeIfAbsent(
                    chunk.getWorld().getName(), w -> new EnumMap<>(EntityType.class));
            for (Entity entity : chunk.getEntities()) {
                perWorld.merge(entity.getType(), 1, Integer::sum);
            }
            if (withTiles) {
                for (BlockState state : chunk.getTileEntities()) {
                    freshTiles.merge(state.getType(), 1, Integer::sum);
                }
            }
        }, () -> {
            counts = fresh;
            // Without a tile walk the previous tile snapshot stays published instead of being
            // replaced by an empty one.
            if (withTiles) {
                tileEntities = freshTiles;
            }
            scanning = false;
        }, 0);
    }

    /** Stops the background scan. */
    synchronized void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
