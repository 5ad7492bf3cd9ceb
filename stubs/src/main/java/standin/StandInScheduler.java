// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: the Bukkit scheduler.
// Sync tasks run on the tick thread when due, async tasks are handed to a thread pool when due; a cancelled task
// never runs again, and an exception in a task is logged without stopping the tick loop.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps tasks in one list under the scheduler's lock, and the tick calls heartbeat. It picks the
 * due tasks, reschedules repeating ones and drops one-shot ones under the lock, then runs them
 * outside it: sync tasks on the tick thread, async tasks on a daemon pool.
 */
public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** One scheduled task; period -1 runs once. */
    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            this.nextRun = server.getCurrentTick() + Math.max(0, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }

        private void run() {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable t) {
                StandInServer.LOGGER.log(Level.WARNING, "Task #" + id + " for " + plugin
                        + " generated an exception", t);
            }
        }
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        // A disabled plug-in gets IllegalStateException here, where CraftBukkit throws
        // IllegalPluginAccessException. A null plug-in fails with NullPointerException, and a null
        // runnable is accepted and only logged when it runs, while CraftBukkit rejects both with
        // IllegalArgumentException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // As Bukkit: a period of 0 means every tick, a negative one runs once.
        Task task = new Task(plugin, runnable, async, delay, period == 0 ? 1 : period < 0 ? -1 : period);
        tasks.add(task);
        return task;
    }

    /** Runs the tasks due at this tick, earliest first (sync ones here, async ones on the pool). */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            for (Task task : tasks) {
                if (task.nextRun <= tick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
            for (Task task : due) {
                if (task.period > 0) {
                    task.nextRun = tick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        for (Task task : due) {
            if (task.async) {
                pool.execute(task::run);
            } else {
                task.run();
            }
        }
    }

    void shutdown() {
        synchronized (this) {
            tasks.forEach(t -> t.cancelled = true);
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- org.bukkit.scheduler.BukkitScheduler ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (this) {
            for (Task task : new ArrayList<>(tasks)) {
                if (task.plugin == plugin) {
                    task.cancel();
                }
            }
        }
    }
}
