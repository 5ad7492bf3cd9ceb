/*
 * Defines the contract that both scheduler backends implement, with delays and periods given in
 * ticks. A period of 0 or less, such as ONCE, marks a one-shot task.
 */
package com.zennotor.clearlag.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/** Internal backend of {@link PlatformScheduler}. Use {@link PlatformScheduler} directly. */
interface SchedulerImpl {

    /** Period marking a one shot task. */
    long ONCE = -1L;

    ScheduledTask runGlobal(Consumer<ScheduledTask> task, long delayTicks, long periodTicks);

    ScheduledTask runAsync(Consumer<ScheduledTask> task, long delayTicks, long periodTicks);

    /**
     * The retired argument may be null, as the one-shot entity helpers pass it.
     */
    ScheduledTask runAtEntity(Entity entity, Consumer<ScheduledTask> task, Runnable retired, long delayTicks, long periodTicks);

    ScheduledTask runAtChunk(World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks, long periodTicks);

    boolean isOwnedByCurrentThread(Entity entity);

    boolean isOwnedByCurrentThread(Location location);

    boolean isOwnedByCurrentThread(World world, int chunkX, int chunkZ);

    void cancelAll();

    static Location chunkCenter(World world, int chunkX, int chunkZ) {
        // Shifting by 4 converts chunk coordinates to block coordinates, and adding 8 lands on the
        // middle. For example, chunkX 2 gives x 40. The height is fixed at 64.
        return new Location(world, (chunkX << 4) + 8, 64.0, (chunkZ << 4) + 8);
    }
}
