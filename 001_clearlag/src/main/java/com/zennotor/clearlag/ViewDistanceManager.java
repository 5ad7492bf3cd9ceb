package com.zennotor.clearlag;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Verwaltet die dynamische Anpassung der Sichtweite (View Distance) basierend auf der Server-Performance.
 */
public class ViewDistanceManager {

    private final ClearLag plugin;
    private final TpsTracker tpsTracker;
    private boolean enabled;
    private final List<TpsThreshold> thresholds = new ArrayList<>();

    private BukkitTask task;

    public ViewDistanceManager(ClearLag plugin, TpsTracker tpsTracker) {
        this.plugin = plugin;
        this.tpsTracker = tpsTracker;
    }

    /**
     * Lädt die Konfiguration neu, stoppt den Monitor-Task und startet ihn bei Bedarf neu.
     */
    public void reload() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }

        // Any running task is cancelled above before re-reading, so reload never leaves two
        // monitors running.
        this.enabled = plugin.getConfig().getBoolean("dynamic-view-distance.enabled", false);
        this.thresholds.clear();

        if (this.enabled) {
            List<String> list = plugin.getConfig().getStringList("dynamic-view-distance.thresholds");
            for (String entry : list) {
                try {
                    // Format: TPS value first, view distance as the last space-separated token.
                    // Words in between are ignored. Entries with fewer than two tokens are skipped
                    // silently; unparsable numbers are logged and skipped.
                    String[] parts = entry.split(" ");
                    if (parts.length >= 2) {
                        double tps = Double.parseDouble(parts[0]);
                        int dist = Integer.parseInt(parts[parts.length - 1]); // Letzter Teil ist immer der Wert
                        this.thresholds.add(new TpsThreshold(tps, dist));
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Invalid format in dynamic-view-distance.thresholds: " + entry);
                }
            }

            // Sortiere nach TPS Schwellenwert (aufsteigend: 12.0, 16.0, 18.0)
            this.thresholds.sort(Comparator.comparingDouble(t -> t.tpsThreshold));

            startTask();
        }
    }

    private void startTask() {
        this.task = new BukkitRunnable() {
            @Override
            public void run() {
                double currentTps = tpsTracker.getTPS();
                int targetDistance = -1;

                // Finde den passenden Threshold direkt (z.B. 19.5 TPS passt zu <= 20.0)
                for (TpsThreshold threshold : thresholds) {
                    // Thresholds are sorted ascending, so the first match is the smallest
                    // threshold at or above the current TPS. Example: with 12→4, 16→6 and 18→8, a
                    // TPS of 15 gives 6, and a TPS of 19 matches none.
                    if (currentTps <= threshold.tpsThreshold) {
                        targetDistance = threshold.viewDistance;
                        break; // Der kleinste passende Threshold gewinnt
                    }
                }

                // Fallback: Wenn kein Threshold passt (TPS > höchster Threshold)
                // oder Liste leer ist, wird die Server-Sichtweite verwendet.
                if (targetDistance == -1) {
                    try {
                        // With no match, worlds go back to the server's configured view distance.
                        targetDistance = Bukkit.getViewDistance();
                    }
                    catch (NoSuchMethodError e) {
                        targetDistance = 10; // Fallback
                    }
                }

                for (World world : Bukkit.getWorlds()) {
                    // The exclusion list is read from the config on every run, so edits apply
                    // without a reload.
                    if (plugin.getConfig().getStringList("auto-clear.excluded-worlds").contains(world.getName())) {
                        continue;
                    }
                    setViewDistanceSafe(world, targetDistance);
                }
            }
        }.runTaskTimer(plugin, 100L, 100L); // Prüfe alle 5 Sekunden (20 ticks * 5)
    }

    /**
     * Reflection keeps this working where World has no setViewDistance. A missing method is
     * ignored silently.
     */
    private void setViewDistanceSafe(World world, int distance) {
        try {
            Method method = world.getClass().getMethod("setViewDistance", int.class);
            
            // Nur setzen, wenn sich der Wert geändert hat (sofern getViewDistance() verfügbar ist)
            try {
                // Skipping unchanged values avoids resetting chunk tracking every 5 seconds. If
                // the getter is unavailable, the value is set unconditionally.
                Method getMethod = world.getClass().getMethod("getViewDistance");
                int current = (int) getMethod.invoke(world);
                if (current == distance) return;
            } catch(Exception ignored) {}
            
            method.invoke(world, distance);
        } catch (NoSuchMethodException e) {
            // Methode existiert in dieser Version nicht
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class TpsThreshold {
        double tpsThreshold;
        int viewDistance;

        public TpsThreshold(double tpsThreshold, int viewDistance) {
            this.tpsThreshold = tpsThreshold;
            this.viewDistance = viewDistance;
        }
    }
}
