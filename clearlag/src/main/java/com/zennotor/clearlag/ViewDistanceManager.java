/*
 * Lowers or restores the view distance of worlds according to measured TPS. reload parses the
 * configured threshold entries into a list sorted by ascending TPS and, when enabled, starts a
 * task repeating every 100 ticks. Each run picks the distance of the first threshold at or above
 * the current TPS, otherwise the server's default, and applies it to each world not named in
 * auto-clear.excluded-worlds. The world setter is reached through reflection, so servers without
 * it are left unchanged.
 */
package com.zennotor.clearlag;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ViewDistanceManager {
    private final ClearLag plugin;
    private final TpsTracker tpsTracker;
    private BukkitTask task;
    private final List<TpsThreshold> thresholds = new ArrayList<>();
    private boolean enabled;

    public ViewDistanceManager(ClearLag plugin, TpsTracker tpsTracker) {
        this.plugin = plugin;
        this.tpsTracker = tpsTracker;
    }

    /**
     * The old task is cancelled first so repeated reloads never stack timers; when disabled, no
     * task runs and worlds keep whatever distance was last applied.
     */
    public void reload() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        this.enabled = plugin.getConfig().getBoolean("dynamic-view-distance.enabled", false);
        thresholds.clear();

        if (enabled) {
            List<String> list = plugin.getConfig().getStringList("dynamic-view-distance.thresholds");
            for (String entry : list) {
                try {
                    // First token is the TPS and last token the distance, so "15 -> 6" gives 15.0
                    // and 6 with middle tokens ignored; single-token entries are dropped without a
                    // warning, unparsable numbers are logged and skipped.
                    String[] parts = entry.split(" ");
                    if (parts.length >= 2) {
                        double tps = Double.parseDouble(parts[0]);
                        int dist = Integer.parseInt(parts[parts.length - 1]);
                        thresholds.add(new TpsThreshold(tps, dist));
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Invalid format in dynamic-view-distance.thresholds: " + entry);
                }
            }
            // The loop below takes the first match, so ascending order picks the tightest
            // threshold: with 12 to 4 and 16 to 6, TPS 11 yields 4 and TPS 14 yields 6.
            thresholds.sort(Comparator.comparingDouble(t -> t.tpsThreshold));
            startTask();
        }
    }

    private void startTask() {
        task = new BukkitRunnable() {
            @Override
            public void run() {
                double currentTps = tpsTracker.getTPS();
                // -1 marks that no threshold matched.
                int targetDistance = -1;

                for (TpsThreshold threshold : thresholds) {
                    if (currentTps <= threshold.tpsThreshold) {
                        targetDistance = threshold.viewDistance;
                        break;
                    }
                }

                // No threshold hit: fall back to the server's view distance
                if (targetDistance == -1) {
                    try {
                        targetDistance = Bukkit.getViewDistance(); 
                    } catch (NoSuchMethodError e) {
                        targetDistance = 10; // Sicherer Standard
                    }
                }

                for (World world : Bukkit.getWorlds()) {
                    // The exclusion list is re-read from config on each run and matched by exact,
                    // case-sensitive name.
                    if (plugin.getConfig().getStringList("auto-clear.excluded-worlds").contains(world.getName())) {
                        continue;
                    }
                    setViewDistanceSafe(world, targetDistance);
                }
            }
        }.runTaskTimer(plugin, 100L, 100L); 
    }

    private void setViewDistanceSafe(World world, int distance) {
        try {
            // A missing setter raises NoSuchMethodException, which leaves the world untouched
            // without logging.
            Method method = world.getClass().getMethod("setViewDistance", int.class);
            
            // Skip if World#getViewDistance already matches
            try {
                // If the getter is absent or fails, the check is skipped and the setter is called
                // anyway.
                Method getMethod = world.getClass().getMethod("getViewDistance");
                int current = (int) getMethod.invoke(world);
                if (current == distance) return; 
            } catch (Exception ignored) {}

            method.invoke(world, distance);
            
        } catch (NoSuchMethodException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One parsed config entry: at or below this TPS, use this view distance.
     */
    private static class TpsThreshold {
        double tpsThreshold;
        int viewDistance;

        public TpsThreshold(double tpsThreshold, int viewDistance) {
            this.tpsThreshold = tpsThreshold;
            this.viewDistance = viewDistance;
        }
    }
}
