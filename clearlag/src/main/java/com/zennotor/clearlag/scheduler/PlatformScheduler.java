package com.zennotor.clearlag.scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Threading-model adapter that works on Spigot, Paper and Folia.
 *
 * <p>On classic servers synchronous work runs on Bukkit's main thread. Folia has no main thread: data may only be
 * touched on the thread that <em>owns</em> it (a region, an entity or the global tick), and work is dispatched to that
 * thread asynchronously. Running commands and scanning entities/chunks therefore have to be split across those
 * scheduler types there.</p>
 *
 * <p>The Folia scheduler classes are not referenced directly by this class.</p>
 */
public final class PlatformScheduler {

    /** True on Folia. Detected once via a class probe. */
    private static final boolean FOLIA = classExists("io.papermc.paper.threadedregions.RegionizedServer");

    /**
     * 300 ticks, i.e. 15 seconds at 20 TPS, before a scan finishes regardless of outstanding
     * chunks.
     */
    private static final long SCAN_TIMEOUT_TICKS = 300L;

    /**
     * Both stay null until init(); every scheduling method dereferences impl, so calling one
     * earlier throws NullPointerException.
     */
    private static Plugin plugin;
    private static SchedulerImpl impl;
    /**
     * Shared by every asynchronous scan. Per-region scans run concurrently on separate threads, so this serialises the
     * visitor bodies.
     */
    private static final Object SCAN_LOCK = new Object();

    private PlatformScheduler() {
    }

    /**
     * Initialises the scheduler layer. Must be called before any task is scheduled.
     *
     * @param owner the plugin that owns all scheduled tasks
     */
    public static void init(Plugin owner) {
        plugin = owner;
        // FoliaSchedulerImpl, which refers to the Folia scheduler types, is only instantiated when
        // the class probe found Folia.
        impl = FOLIA ? new FoliaSchedulerImpl(owner) : new BukkitSchedulerImpl(owner);
    }

    /** @return true on Folia, false on Spigot/Paper */
    public static boolean isFolia() {
        return FOLIA;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static Consumer<ScheduledTask> once(Runnable r) {
        // The handle is ignored, so a Runnable cannot cancel itself; the Runnable timer overloads
        // also use this.
        return t -> r.run();
    }

    // --- Global / main-thread tasks -------------------------------------------------------------------------------

    /**
     * Runs a one-shot task on the global/main thread as soon as possible.
     *
     * @param task the task to run
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runGlobal(Runnable task) {
        return impl.runGlobal(once(task), 0L, SchedulerImpl.ONCE);
    }

    /**
     * Runs a one-shot task on the global/main thread after a delay.
     *
     * @param task       the task to run
     * @param delayTicks the delay in ticks
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runGlobalLater(Runnable task, long delayTicks) {
        return impl.runGlobal(once(task), delayTicks, SchedulerImpl.ONCE);
    }

    /**
     * Runs a repeating task on the global/main thread.
     *
     * @param task        the task to run
     * @param delayTicks  the initial delay in ticks
     * @param periodTicks the period in ticks (at least 1)
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        // Clamping to 1 keeps a period of 0 from falling into the backends' one-shot branch
        // (period <= 0).
        return impl.runGlobal(once(task), delayTicks, Math.max(1L, periodTicks));
    }

    /**
     * Runs a repeating task on the global/main thread with access to the task handle, e.g. to stop it from within.
     *
     * @param task        the task to run
     * @param delayTicks  the initial delay in ticks
     * @param periodTicks the period in ticks (at least 1)
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runGlobalTimer(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        // Same clamp as above; the consumer receives the handle so it can cancel itself.
        return impl.runGlobal(task, delayTicks, Math.max(1L, periodTicks));
    }

    // --- Asynchronous tasks ---------------------------------------------------------------------------------------

    /**
     * Runs a one-shot asynchronous task.
     *
     * @param task the task to run
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAsync(Runnable task) {
        return impl.runAsync(once(task), 0L, SchedulerImpl.ONCE);
    }

    /**
     * Runs a one-shot asynchronous task after a delay.
     *
     * @param task       the task to run
     * @param delayTicks the delay in ticks
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAsyncLater(Runnable task, long delayTicks) {
        return impl.runAsync(once(task), delayTicks, SchedulerImpl.ONCE);
    }

    /**
     * Runs a repeating asynchronous task.
     *
     * @param task        the task to run
     * @param delayTicks  the initial delay in ticks
     * @param periodTicks the period in ticks (at least 1)
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        return impl.runAsync(once(task), delayTicks, Math.max(1L, periodTicks));
    }

    /**
     * Runs a repeating asynchronous task with access to the task handle, e.g. to stop it from within.
     *
     * @param task        the task to run
     * @param delayTicks  the initial delay in ticks
     * @param periodTicks the period in ticks (at least 1)
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAsyncTimer(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        return impl.runAsync(task, delayTicks, Math.max(1L, periodTicks));
    }

    // --- Entity / location tasks ----------------------------------------------------------------------------------

    /**
     * Runs a one-shot task on the region that owns the given entity. On Folia this runs on the entity's own region.
     *
     * @param entity the entity to run the task for
     * @param task   the task to run
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAtEntity(Entity entity, Runnable task) {
        // On Folia this returns null when the entity is already retired.
        return impl.runAtEntity(entity, once(task), null, 0L, SchedulerImpl.ONCE);
    }

    /**
     * Runs a one-shot task on the region that owns the given entity after a delay.
     *
     * @param entity     the entity to run the task for
     * @param task       the task to run
     * @param delayTicks the delay in ticks
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAtEntityLater(Entity entity, Runnable task, long delayTicks) {
        return impl.runAtEntity(entity, once(task), null, delayTicks, SchedulerImpl.ONCE);
    }

    /**
     * Runs a one-shot task on the region that owns the given entity after a delay, with a retirement callback.
     *
     * @param entity     the entity to run the task for
     * @param task       the task to run
     * @param retired    called if the entity is removed before the task runs
     * @param delayTicks the delay in ticks
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAtEntityLater(Entity entity, Runnable task, Runnable retired, long delayTicks) {
        return impl.runAtEntity(entity, once(task), retired, delayTicks, SchedulerImpl.ONCE);
    }

    /**
     * Runs a repeating task on the region that owns the given entity.
     *
     * @param entity      the entity to run the task for
     * @param task        the task to run
     * @param delayTicks  the initial delay in ticks
     * @param periodTicks the period in ticks (at least 1)
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAtEntityTimer(Entity entity, Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        return impl.runAtEntity(entity, task, null, delayTicks, Math.max(1L, periodTicks));
    }

    /**
     * Executes a task on the region that owns the given entity, running it immediately when the current thread already
     * owns the entity and scheduling it otherwise.
     *
     * @param entity the entity to execute the task for
     * @param task   the task to run
     */
    public static void executeAtEntity(Entity entity, Runnable task) {
        // The task runs inline on the calling thread when owned; otherwise no handle is returned,
        // so it cannot be cancelled.
        if (impl.isOwnedByCurrentThread(entity)) {
            task.run();
        } else {
            runAtEntity(entity, task);
        }
    }

    /**
     * Runs a one-shot task on the region that owns the given location. On Bukkit this is the main thread.
     *
     * @param location the location to run the task for
     * @param task     the task to run
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAtLocation(Location location, Runnable task) {
        // >> 4 turns a block coordinate into a chunk coordinate and floors negatives: block 31
        // gives chunk 1, block -1 gives chunk -1.
        return runAtChunk(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task, 0L);
    }

    /**
     * Runs a one-shot task on the region that owns the given location after a delay.
     *
     * @param location   the location to run the task for
     * @param task       the task to run
     * @param delayTicks the delay in ticks
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAtLocationLater(Location location, Runnable task, long delayTicks) {
        return runAtChunk(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task, delayTicks);
    }

    /**
     * Runs a repeating task on the region that owns the given location.
     *
     * @param location    the location to run the task for
     * @param task        the task to run
     * @param delayTicks  the initial delay in ticks
     * @param periodTicks the period in ticks (at least 1)
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAtLocationTimer(Location location, Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        // Same chunk conversion as runAtLocation, with the period clamped to at least 1.
        return impl.runAtChunk(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task, delayTicks, Math.max(1L, periodTicks));
    }

    /**
     * Runs a one-shot task on the region that owns the chunk at the given chunk coordinates.
     *
     * @param world      the world containing the chunk
     * @param chunkX     the chunk x coordinate
     * @param chunkZ     the chunk z coordinate
     * @param task       the task to run
     * @param delayTicks the delay in ticks
     * @return a handle that can cancel the task
     */
    public static ScheduledTask runAtChunk(World world, int chunkX, int chunkZ, Runnable task, long delayTicks) {
        return impl.runAtChunk(world, chunkX, chunkZ, once(task), delayTicks, SchedulerImpl.ONCE);
    }

    /**
     * Executes a task on the region that owns the given location, running it immediately when the current thread owns it.
     *
     * @param location the location to execute the task for
     * @param task     the task to run
     */
    public static void executeAtLocation(Location location, Runnable task) {
        if (impl.isOwnedByCurrentThread(location)) {
            task.run();
        } else {
            runAtLocation(location, task);
        }
    }

    /**
     * @param entity the entity to check
     * @return true if the current thread owns the entity (off Folia: whether this is the main thread)
     */
    public static boolean isOwnedByCurrentThread(Entity entity) {
        return impl.isOwnedByCurrentThread(entity);
    }

    /**
     * @param location the location to check
     * @return true if the current thread owns the location's region (off Folia: whether this is the main thread)
     */
    public static boolean isOwnedByCurrentThread(Location location) {
        return impl.isOwnedByCurrentThread(location);
    }

    // --- Misc helpers ---------------------------------------------------------------------------------------------

    /**
     * Teleports an entity asynchronously on Folia, falling back to a synchronous teleport elsewhere.
     *
     * @param entity   the entity to teleport
     * @param location the target location
     * @return a future completing with whether the teleport succeeded
     */
    public static CompletableFuture<Boolean> teleport(Entity entity, Location location) {
        if (FOLIA) {
            // On Folia the teleport completes later; elsewhere the synchronous result is wrapped
            // in an already completed future.
            return entity.teleportAsync(location);
        }
        // Runs on the calling thread, whichever thread that is.
        return CompletableFuture.completedFuture(entity.teleport(location));
    }

    /**
     * Dispatches a console command. On Folia off the global tick thread it is scheduled to run on the global region
     * thread; otherwise it runs immediately on the current thread.
     *
     * @param command the command to dispatch (without the leading slash)
     */
    public static void dispatchConsoleCommand(String command) {
        // Off Folia, or already on the global tick thread, the command runs inline on the calling
        // thread.
        if (FOLIA && !Bukkit.isGlobalTickThread()) {
            runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        } else {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    /**
     * Makes a player perform a command, executed on the thread that owns the player.
     *
     * @param player  the player to perform the command as
     * @param command the command (without the leading slash)
     */
    public static void dispatchPlayerCommand(Player player, String command) {
        // Runs inline if the current thread owns the player, otherwise on the player's scheduler.
        executeAtEntity(player, () -> player.performCommand(command));
    }

    /** Cancels the plugin's scheduled tasks: all of them on Bukkit, the global and asynchronous ones on Folia. */
    public static void cancelAll() {
        // Makes cancelAll() a no-op when init() was never called.
        if (impl != null) {
            impl.cancelAll();
        }
    }

    // --- Entity & chunk scanning ----------------------------------------------------------------------------------

    /** Called once per loaded entity while scanning. Return {@code false} to stop scanning that world early. */
    @FunctionalInterface
    public interface EntityVisitor {
        boolean visit(Entity entity);
    }

    /**
     * Scans the loaded entities of the given worlds without touching entities from a thread that does not own them.
     *
     * <p>On Bukkit this runs immediately on the calling thread. On Folia it splits the work per chunk across the owning
     * threads so every {@code visit} call happens on the thread that owns that entity. After all chunks have reported
     * back (with a safety timeout for chunks whose tasks never run) {@code done} is run.</p>
     *
     * @param worlds         the worlds to scan
     * @param visitorFactory creates the visitor for a world; returning {@code null} skips the world entirely
     * @param done           runs once every chunk reported back (or after the safety timeout)
     */
    public static void forEachEntity(Collection<World> worlds, Function<World, EntityVisitor> visitorFactory, Runnable done) {
        // Here the whole scan and done run synchronously before this method returns; a false from
        // the visitor only ends the current world.
        if (!FOLIA) {
            for (World world : worlds) {
                EntityVisitor visitor = visitorFactory.apply(world);
                if (visitor == null) {
                    continue;
                }
                for (Entity entity : world.getEntities()) {
                    if (!visitor.visit(entity)) {
                        break;
                    }
                }
            }
            if (done != null) {
                done.run();
            }
            return;
        }

        // Folia: hop to every loaded chunk's region and visit the chunk's entities there.
        final AtomicInteger pending = new AtomicInteger(1); // the +1 keeps "done" from firing before all tasks were submitted
        // Guards finish so done is scheduled at most once, whether the countdown or the timeout
        // gets there first.
        final AtomicBoolean finished = new AtomicBoolean(false);

        final Runnable finish = () -> {
            if (finished.compareAndSet(false, true) && done != null) {
                // done never runs inline here; it is always scheduled onto the global thread.
                runGlobal(done); // back onto the global thread
            }
        };
        final Runnable countDown = () -> {
            // Reaches 0 only after every chunk task has counted down and the initial +1 has been
            // released.
            if (pending.decrementAndGet() == 0) {
                finish.run();
            }
        };

        for (World world : worlds) {
            final EntityVisitor visitor = visitorFactory.apply(world);
            if (visitor == null) {
                continue;
            }
            // Per world: a false from the visitor stops the remaining chunks of this world only.
            final AtomicBoolean stopped = new AtomicBoolean(false);
            for (Chunk chunk : world.getLoadedChunks()) {
                final int cx = chunk.getX();
                final int cz = chunk.getZ();
                // Incremented before submitting, so a chunk task that finishes at once cannot
                // bring the count to 0 early.
                pending.incrementAndGet();
                runAtChunk(world, cx, cz, () -> {
                    try {
                        // The chunk may have unloaded between listing and running; skipped tasks
                        // still count down through finally.
                        if (stopped.get() || finished.get() || !world.isChunkLoaded(cx, cz)) {
                            return;
                        }
                        Entity[] entities = world.getChunkAt(cx, cz).getEntities(); // thread-safe: we own this region
                        // The lock is held for the whole chunk, so visitors run one at a time
                        // across regions and must not wait on work in other regions.
                        synchronized (SCAN_LOCK) { // serialise the visitor bodies, see SCAN_LOCK
                            for (Entity entity : entities) {
                                if (stopped.get()) {
                                    return;
                                }
                                if (!visitor.visit(entity)) {
                                    stopped.set(true);
                                    return;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // A failing chunk is logged and the scan continues; finally still counts
                        // it down.
                        plugin.getLogger().log(Level.WARNING, "Entity scan failed in chunk " + cx + "," + cz + " of " + world.getName(), t);
                    } finally {
                        countDown.run();
                    }
                }, 0L);
            }
        }

        // Safety net: a scheduled chunk task may never run.
        runGlobalLater(finish, SCAN_TIMEOUT_TICKS);
        // With no chunks at all, this drops the count to 0 and done is scheduled right away; the
        // later timeout then finds finished already set.
        countDown.run(); // release the +1
    }

    /**
     * Visits every loaded chunk of the given worlds, distributing the body across the owning threads on Folia.
     *
     * <p>On Bukkit this runs immediately on the calling thread. On Folia each chunk is dispatched onto its owning
     * region, optionally spread over several ticks. After all chunks reported back (with a safety timeout)
     * {@code done} is run.</p>
     *
     * @param worlds         the worlds to iterate
     * @param visitor        called once per loaded chunk, on the thread that owns it
     * @param done           runs once every chunk reported back (or after the safety timeout)
     * @param chunksPerTick  how many chunks to dispatch per tick on Folia (<= 0 dispatches everything at once)
     */
    public static void forEachChunk(Collection<World> worlds, Consumer<Chunk> visitor, Runnable done, int chunksPerTick) {
        if (!FOLIA) {
            for (World world : worlds) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    visitor.accept(chunk);
                }
            }
            if (done != null) {
                done.run();
            }
            return;
        }

        final AtomicInteger pending = new AtomicInteger(1);
        final AtomicBoolean finished = new AtomicBoolean(false);

        final Runnable finish = () -> {
            if (finished.compareAndSet(false, true) && done != null) {
                runGlobal(done);
            }
        };
        final Runnable countDown = () -> {
            if (pending.decrementAndGet() == 0) {
                finish.run();
            }
        };

        long maxDelay = 0L;
        for (World world : worlds) {
            Chunk[] chunks = world.getLoadedChunks();
            for (int i = 0; i < chunks.length; i++) {
                final int cx = chunks[i].getX();
                final int cz = chunks[i].getZ();
                // Spreads dispatch over ticks: with 10 per tick, chunks 0-9 get delay 0, 10-19
                // delay 1, chunk 25 delay 2. The index restarts for each world.
                final long delay = chunksPerTick > 0 ? i / chunksPerTick : 0L;
                // The largest delay is kept to stretch the timeout below.
                maxDelay = Math.max(maxDelay, delay);
                // Incremented before scheduling, as in forEachEntity.
                pending.incrementAndGet();
                runAtChunk(world, cx, cz, () -> {
                    try {
                        // No stop flag here: the visitor cannot end the scan early, only the
                        // finish can.
                        if (finished.get() || !world.isChunkLoaded(cx, cz)) {
                            return;
                        }
                        Chunk chunk = world.getChunkAt(cx, cz); // thread-safe: we own this region
                        synchronized (SCAN_LOCK) { // serialise the visitor bodies, see SCAN_LOCK
                            visitor.accept(chunk);
                        }
                    } catch (Throwable t) {
                        plugin.getLogger().log(Level.WARNING, "Chunk scan failed at " + cx + "," + cz + " in " + world.getName(), t);
                    } finally {
                        countDown.run();
                    }
                }, delay);
            }
        }

        // The dispatching is spread over maxDelay ticks, so the timeout is extended by that much.
        runGlobalLater(finish, SCAN_TIMEOUT_TICKS + maxDelay);
        // Releases the initial +1 after every chunk has been submitted.
        countDown.run();
    }

    /**
     * @return a snapshot copy of all loaded worlds
     */
    public static List<World> allWorlds() {
        // A copy, so callers may modify it or iterate while worlds load or unload.
        return new ArrayList<>(Bukkit.getWorlds());
    }
}
