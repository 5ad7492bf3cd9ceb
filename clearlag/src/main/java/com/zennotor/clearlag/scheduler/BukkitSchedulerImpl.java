/*
 * Implements the scheduler backend for classic Bukkit servers, where every non-async task runs on
 * the main thread. Each request wraps the body in a fresh Handle, which schedule hands to the
 * matching BukkitRunnable method based on async, delay and period. On each run, a Handle bound to
 * an entity checks whether that entity is retired, cancelling itself and firing the retired
 * callback instead of the body. Chunk tasks and all ownership checks reduce to the main thread.
 */
package com.zennotor.clearlag.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/** Classic Bukkit scheduler implementation for Spigot/Paper. Synchronous tasks run on the main thread. */
final class BukkitSchedulerImpl implements SchedulerImpl {

    private final Plugin plugin;

    BukkitSchedulerImpl(Plugin plugin) {
        this.plugin = plugin;
    }

    /** A {@link BukkitRunnable} that also exposes the {@link ScheduledTask} contract and honours entity retirement. */
    private static final class Handle extends BukkitRunnable implements ScheduledTask {

        /**
         * Receives the Handle itself on each run, so the body can cancel a repeating task from
         * inside.
         */
        private final Consumer<ScheduledTask> body;
        /**
         * Null for global, async and chunk tasks, which disables the retirement check in run.
         */
        private final Entity entity;
        private final Runnable retiredCallback;

        Handle(Consumer<ScheduledTask> body, Entity entity, Runnable retiredCallback) {
            this.body = body;
            this.entity = entity;
            this.retiredCallback = retiredCallback;
        }

        @Override
        public void run() {
            // An entity counts as retired only if it is invalid and is either not a player or an
            // offline player. For example, a removed item stops the task, while an invalid but
            // still online player keeps it running.
            if (entity != null && !entity.isValid() && (!(entity instanceof Player) || !((Player) entity).isOnline())) {
                // Cancelling first ensures a repeating timer stops before the callback runs, so
                // the callback fires at most once.
                cancel();
                if (retiredCallback != null) {
                    retiredCallback.run();
                }
                return;
            }
            body.accept(this);
        }

        // BukkitRunnable.isCancelled() throws IllegalStateException while the task is not scheduled yet;
        // report that case as "not cancelled".
        @Override
        public synchronized boolean isCancelled() {
            try {
                return super.isCancelled();
            } catch (IllegalStateException notScheduledYet) {
                return false;
            }
        }

        // BukkitRunnable.cancel() throws IllegalStateException while the task is not scheduled; treat that as a no-op.
        @Override
        public synchronized void cancel() {
            try {
                super.cancel();
            } catch (IllegalStateException alreadyDone) {
                // ignore
            }
        }
    }

    /**
     * Negative delays are clamped to 0, and any period of 0 or less (such as ONCE, -1) means
     * one-shot. For example, delay -5 with ONCE calls runTask, and delay 20 with period 10 calls
     * runTaskTimer(20, 10). A BukkitRunnable can be scheduled only once, which is why every public
     * method builds a new Handle.
     */
    private ScheduledTask schedule(Handle handle, boolean async, long delay, long period) {
        delay = Math.max(0L, delay);
        if (period <= 0L) {
            // one-shot
            if (async) {
                if (delay == 0L) {
                    handle.runTaskAsynchronously(plugin);
                } else {
                    handle.runTaskLaterAsynchronously(plugin, delay);
                }
            } else if (delay == 0L) {
                handle.runTask(plugin);
            } else {
                handle.runTaskLater(plugin, delay);
            }
        } else if (async) {
            handle.runTaskTimerAsynchronously(plugin, delay, period);
        } else {
            handle.runTaskTimer(plugin, delay, period);
        }
        return handle;
    }

    @Override
    public ScheduledTask runGlobal(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        return schedule(new Handle(task, null, null), false, delayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runAsync(Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        return schedule(new Handle(task, null, null), true, delayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runAtEntity(Entity entity, Consumer<ScheduledTask> task, Runnable retired, long delayTicks, long periodTicks) {
        // The task still runs on the main thread, and retirement is detected only when a run comes
        // due.
        return schedule(new Handle(task, entity, retired), false, delayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runAtChunk(World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        // There are no regions on Bukkit/Paper - everything is the main thread.
        return schedule(new Handle(task, null, null), false, delayTicks, periodTicks);
    }

    @Override
    public boolean isOwnedByCurrentThread(Entity entity) {
        // The argument is ignored, since the main thread owns every entity, location and chunk
        // here.
        return Bukkit.isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentThread(Location location) {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentThread(World world, int chunkX, int chunkZ) {
        return Bukkit.isPrimaryThread();
    }

    @Override
    public void cancelAll() {
        // Cancels every task this plugin has on the Bukkit scheduler, including ones scheduled
        // outside this class.
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
