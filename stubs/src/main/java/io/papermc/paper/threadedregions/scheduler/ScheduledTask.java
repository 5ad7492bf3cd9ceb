// Stand-in for the Paper API type io.papermc.paper.threadedregions.scheduler.ScheduledTask: only the members this
// plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
