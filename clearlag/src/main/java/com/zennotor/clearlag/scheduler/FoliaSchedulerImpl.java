/*
 * Implements the scheduler backend for Folia by routing work to the global-region, async, entity
 * and region schedulers. Each method creates a Handle, gives the scheduler a wrapped body, and
 * then binds the Folia task that comes back. The Handle keeps its own cancelled flag, so a cancel
 * honours even if it arrives before binding or before the first run. Fixed-rate delays are raised
 * to at least 1 tick. Async timings are converted at 50 ms per tick, so a 20-tick delay becomes
 * 1000 ms.
 */
package com.zennotor.clearlag.scheduler;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** {@link RegionScheduler}, {@link EntityScheduler}, {@link GlobalRegionScheduler} and {@link AsyncScheduler} based implementation for Folia. */
final class FoliaSchedulerImpl implements SchedulerImpl {

    private final Plugin plugin;

    FoliaSchedulerImpl(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Bridges Folia's {@code io.papermc.paper.threadedregions.scheduler.ScheduledTask} to our {@link ScheduledTask}. */
    private static final class Handle implements ScheduledTask {

        /**
         * Volatile because bind writes it on the scheduling thread, while the wrapped body writes
         * it on whichever thread runs the task.
         */
        private volatile io.papermc.paper.threadedregions.scheduler.ScheduledTask task;
        private volatile boolean cancelled;

        @Override
        public void cancel() {
            // The flag is set before reading task, so a later bind or run still sees the cancel
            // even if task is not yet assigned.
            cancelled = true;
            io.papermc.paper.threadedregions.scheduler.ScheduledTask t = this.task;
            if (t != null) {
                t.cancel();
            }
        }

        @Override
        public boolean isCancelled() {
            // Reflects only cancel calls made on this handle; cancelAll and retirement of an
            // entity do not set it.
            return cancelled;
        }

        /** Wraps the plain-body consumer so cancellation through {@link #cancel()} still works. */
        Consumer<io.papermc.paper.threadedregions.scheduler.ScheduledTask> wrap(Consumer<ScheduledTask> body) {
            return foliaTask -> {
                // The first run can happen before bind returns, especially with runNow on an async
                // thread, so the body records the task itself.
                this.task = foliaTask; // ensure we can cancel ourselves
                if (cancelled) {
                    foliaTask.cancel();
                    return;
                }
                body.accept(this);
            };
        }

        /**
         * Covers a cancel that arrived between creating the handle and the scheduler returning,
         * and tolerates a null task.
         */
        void bind(io.papermc.paper.threadedregions.scheduler.ScheduledTask t) {
            this.task = t;
            if (cancelled && t != null) {
                t.cancel();
            }
        }
    }

    @Override
    public ScheduledTask runGlobal(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        final Handle h = new Handle();
        GlobalRegionScheduler s = Bukkit.getGlobalRegionScheduler();
        if (periodTicks <= 0L) {
            h.bind(delayTicks <= 0L ? s.run(plugin, h.wrap(task))
                    : s.runDelayed(plugin, h.wrap(task), delayTicks));
        } else {
            // A delay of 0 or less becomes 1 tick here, while the one-shot path above uses run for
            // it instead.
            h.bind(s.runAtFixedRate(plugin, h.wrap(task), Math.max(1L, delayTicks), periodTicks));
        }
        return h;
    }

    @Override
    public ScheduledTask runAsync(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        final Handle h = new Handle();
        AsyncScheduler s = Bukkit.getAsyncScheduler();
        if (periodTicks <= 0L) {
            h.bind(delayTicks <= 0L ? s.runNow(plugin, h.wrap(task))
                    : s.runDelayed(plugin, h.wrap(task), delayTicks * 50L, TimeUnit.MILLISECONDS));
        } else {
            // For example, delay 0 and period 20 give a first run after 50 ms and then one every
            // 1000 ms.
            h.bind(s.runAtFixedRate(plugin, h.wrap(task), Math.max(1L, delayTicks) * 50L,
                    periodTicks * 50L, TimeUnit.MILLISECONDS));
        }
        return h;
    }

    @Override
    public ScheduledTask runAtEntity(Entity entity, Consumer<ScheduledTask> task, Runnable retired, long delayTicks, long periodTicks) {
        final Handle h = new Handle();
        EntityScheduler s = entity.getScheduler();
        final io.papermc.paper.threadedregions.scheduler.ScheduledTask t;
        if (periodTicks <= 0L) {
            t = delayTicks <= 0L ? s.run(plugin, h.wrap(task), retired)
                    : s.runDelayed(plugin, h.wrap(task), retired, delayTicks);
        } else {
            t = s.runAtFixedRate(plugin, h.wrap(task), retired, Math.max(1L, delayTicks), periodTicks);
        }
        // In that case callers receive null rather than a handle, so they must check for it.
        if (t == null) {
            // The entity was already retired.
            return null;
        }
        h.bind(t);
        return h;
    }

    @Override
    public ScheduledTask runAtChunk(World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        final Handle h = new Handle();
        RegionScheduler s = Bukkit.getRegionScheduler();
        if (periodTicks <= 0L) {
            h.bind(delayTicks <= 0L ? s.run(plugin, world, chunkX, chunkZ, h.wrap(task))
                    : s.runDelayed(plugin, world, chunkX, chunkZ, h.wrap(task), delayTicks));
        } else {
            h.bind(s.runAtFixedRate(plugin, world, chunkX, chunkZ, h.wrap(task),
                    Math.max(1L, delayTicks), periodTicks));
        }
        return h;
    }

    @Override
    public boolean isOwnedByCurrentThread(Entity entity) {
        return Bukkit.isOwnedByCurrentRegion(entity);
    }

    @Override
    public boolean isOwnedByCurrentThread(Location location) {
        return Bukkit.isOwnedByCurrentRegion(location);
    }

    @Override
    public boolean isOwnedByCurrentThread(World world, int chunkX, int chunkZ) {
        return Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ);
    }

    @Override
    public void cancelAll() {
        // Only global and async tasks are cancelled here; pending region and entity tasks keep
        // their schedules.
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }
}
