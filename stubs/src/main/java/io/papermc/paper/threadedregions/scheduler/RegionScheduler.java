// Stand-in for the Paper API type io.papermc.paper.threadedregions.scheduler.RegionScheduler: only the members this
// plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
            long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
            long initialDelayTicks, long periodTicks);
}
