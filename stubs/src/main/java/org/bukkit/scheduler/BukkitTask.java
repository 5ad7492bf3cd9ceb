// Stand-in for the Bukkit API type org.bukkit.scheduler.BukkitTask: a task handed to the scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    boolean isCancelled();

    void cancel();
}
