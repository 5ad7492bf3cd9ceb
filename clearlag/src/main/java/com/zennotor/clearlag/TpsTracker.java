/*
 * Estimates ticks per second from the wall-clock gaps between successive calls to run, keeping
 * only the newest 20 gaps and reporting 1000 divided by their mean, capped at 20. getTPS reports a
 * flat 20.0 until at least ten gaps exist.
 */
package com.zennotor.clearlag;

import java.util.LinkedList;

import org.bukkit.scheduler.BukkitRunnable;

public class TpsTracker extends BukkitRunnable {
    private long lastTick = 0;
    private final LinkedList<Long> history = new LinkedList<>();

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        if (lastTick > 0) {
            long diff = now - lastTick;
            history.add(diff);
            if (history.size() > 20) {
                history.removeFirst();
            }
        }
        lastTick = now;
    }

    public double getTPS() {
        if (history.size() < 10) return 20.0;
        long totalTime = 0;
        for (Long diff : history) {
            totalTime += diff;
        }
        double averageTickTime = (double) totalTime / history.size();
        // A mean gap of 100 ms gives 1000 / 100 = 10.0 TPS.
        double tps = 1000.0 / averageTickTime;
        return Math.min(tps, 20.0);
    }
}
