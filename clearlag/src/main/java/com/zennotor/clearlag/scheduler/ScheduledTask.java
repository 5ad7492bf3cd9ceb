package com.zennotor.clearlag.scheduler;

/**
 * A handle for a task scheduled through {@link PlatformScheduler}. Unlike Bukkit's {@link org.bukkit.scheduler.BukkitTask}
 * it is the same on Spigot/Paper and Folia.
 */
public interface ScheduledTask {

    /** Cancels the task. Safe to call multiple times, also from within the task itself. */
    void cancel();

    /**
     * @return true if the task was cancelled
     */
    boolean isCancelled();
}
