package com.zennotor.clearlag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Builds a snapshot of all loaded chunks, spread over several ticks.
 *
 * <p>When time slicing is enabled, the scanner collects the loaded chunk references up
 * front and builds the {@code ChunkData} entries for a limited number of chunks per tick,
 * bounded by both a chunk count and a time budget. The result is sorted off the main
 * thread and handed back on the main thread.
 */
public class ChunkScanner {

    private final ClearLag plugin;
    private final AtomicInteger activeScans = new AtomicInteger(0);
    private boolean timeSliced = true;
    private int chunksPerTick = 250;
    private long budgetNanosPerTick = 2_000_000L;
    private int maxConcurrentScans = 3;

    public ChunkScanner(ClearLag plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        timeSliced = plugin.getConfig().getBoolean("chunk-scan.time-sliced", true);
        // Each tick processes at least one chunk and gets at least 1 ms. Example: 2 ms becomes
        // 2,000,000 ns.
        chunksPerTick = Math.max(1, plugin.getConfig().getInt("chunk-scan.chunks-per-tick", 250));
        long budgetMillis = Math.max(1L, plugin.getConfig().getLong("chunk-scan.max-millis-per-tick", 2L));
        budgetNanosPerTick = budgetMillis * 1_000_000L;
        maxConcurrentScans = Math.max(1, plugin.getConfig().getInt("chunk-scan.max-concurrent-scans", 3));
    }

    public boolean isTimeSliced() { return timeSliced; }
    public int getChunksPerTick() { return chunksPerTick; }

    /** Number of scans currently in progress. */
    public int getActiveScans() { return activeScans.get(); }

    /**
     * Starts a scan over all loaded chunks of all worlds that match the filter. The
     * result is sorted; with time slicing it arrives on the main thread.
     *
     * @param label      debug label
     * @param worldFilter only chunks whose world matches pass, null = all worlds
     * @return false if the scan was not started (too many scans running)
     */
    public boolean scan(String label, Predicate<World> worldFilter, Consumer<List<ClearLag.ChunkData>> onComplete) {
        // Without time slicing, the whole scan runs synchronously on the calling thread. It
        // ignores the concurrency limit, and onComplete is called before this method returns.
        if (!timeSliced) {
            List<ClearLag.ChunkData> result = new ArrayList<>();
            for (World world : Bukkit.getWorlds()) {
                if (worldFilter != null && !worldFilter.test(world)) continue;
                for (Chunk chunk : world.getLoadedChunks()) {
                    result.add(new ClearLag.ChunkData(chunk));
                }
            }
            Collections.sort(result);
            onComplete.accept(result);
            return true;
        }

        if (activeScans.get() >= maxConcurrentScans) {
            plugin.debugLog("[ChunkScan] Rejected scan '" + label + "': "
                    + activeScans.get() + " scan(s) already running (limit " + maxConcurrentScans + ").");
            return false;
        }

        // The chunk list is fixed here. Chunks loaded after this point are not part of this scan.
        List<Chunk> pending = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            if (worldFilter != null && !worldFilter.test(world)) continue;
            Collections.addAll(pending, world.getLoadedChunks());
        }

        // The counter is only raised once the scan is committed. Every completion path below
        // lowers it exactly once.
        activeScans.incrementAndGet();
        final long startedAt = System.nanoTime();

        new BukkitRunnable() {
            private int cursor = 0;
            private int slices = 0;
            private final List<ClearLag.ChunkData> results = new ArrayList<>(pending.size());

            @Override
            public void run() {
                slices++;
                long sliceStart = System.nanoTime();
                int processed = 0;
                // Limits are checked after each chunk, so every tick makes progress even when a
                // single chunk takes longer than the budget.
                while (cursor < pending.size()) {
                    Chunk chunk = pending.get(cursor++);
                    // Skip the chunk if it has been unloaded again in the meantime.
                    if (chunk.isLoaded()) {
                        results.add(new ClearLag.ChunkData(chunk));
                    }
                    // Chunks that are skipped also count toward the per-tick chunk limit.
                    processed++;
                    if (processed >= chunksPerTick
                            || (System.nanoTime() - sliceStart) >= budgetNanosPerTick) {
                        break;
                    }
                }
                if (cursor < pending.size()) {
                    return; // tick budget used up - continue on the next tick
                }

                // Cancel before handing off so the timer does not start another slice.
                cancel();
                final int sliceCount = slices;
                final long wallMillis = (System.nanoTime() - startedAt) / 1_000_000L;
                // The plugin is disabled, so no further tasks can be scheduled. The counter is
                // released, and onComplete is never called.
                if (!plugin.isEnabled()) {
                    activeScans.decrementAndGet();
                    return;
                }
                // Sorting happens off the main thread; the result is delivered back on it.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    Collections.sort(results);
                    if (!plugin.isEnabled()) {
                        activeScans.decrementAndGet();
                        return;
                    }
                    // onComplete always runs on the main thread when time slicing is on.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        activeScans.decrementAndGet();
                        plugin.debugLog("[ChunkScan] '" + label + "' finished: " + results.size()
                                + " chunks in " + sliceCount + " slice(s), " + wallMillis + "ms wall time.");
                        onComplete.accept(results);
                    });
                });
            }
        }.runTaskTimer(plugin, 0L, 1L);
        return true;
    }
}
