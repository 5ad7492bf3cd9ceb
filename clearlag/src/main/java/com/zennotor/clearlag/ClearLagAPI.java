package com.zennotor.clearlag;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class ClearLagAPI {
    private static ClearLagAPI instance;
    private final ClearLag plugin;

    private ClearLagAPI() {
        plugin = JavaPlugin.getPlugin(ClearLag.class);
    }

    /**
     * The instance is created lazily on the first call and kept; the plugin reference is resolved
     * once, at that point.
     */
    public static ClearLagAPI getInstance() {
        if (instance == null) {
            instance = new ClearLagAPI();
        }
        return instance;
    }

    /**
     * Runs the "clearlag clear all" command from the console.
     */
    public void forceClear() {
        if (plugin != null) {
            // Goes through the command dispatcher as the console, so the same handling applies as
            // for a typed command.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "clearlag clear all");
        }
    }

    /**
     * Kills mobs of a specific type.
     * @param type The mob type to kill.
     * @return The count reported by the plugin, or 0 if the plugin is unavailable.
     */
    public int killMobs(String type) {
        if (plugin == null) return 0;
        return plugin.killMobs(type);
    }

    /**
     * Checks if the auto-clear feature is enabled.
     * @return true if enabled, false otherwise.
     */
    public boolean isAutoClearEnabled() {
        return plugin != null && plugin.autoClearEnabled;
    }

    /**
     * Gets the number of items removed during the last clear operation.
     * @return The item count.
     */
    public int getLastClearItemCount() {
        if (plugin == null) return 0;
        return plugin.getLastClearItems();
    }

    /**
     * Gets the number of entities removed during the last clear operation.
     * @return The entity count.
     */
    public int getLastClearEntityCount() {
        if (plugin == null) return 0;
        return plugin.getLastClearEntities();
    }

    /**
     * Gets the number of seconds until the next scheduled clear operation.
     * @return Seconds until the next clear, or -1 if the feature is disabled.
     */
    public long getSecondsUntilNextClear() {
        if (plugin == null || !plugin.autoClearEnabled) return -1;
        
        long now = System.currentTimeMillis();
        // lastClearTime is in milliseconds and autoClearInterval in seconds. For example, a 300 s
        // interval puts the next clear 300000 ms after the last one.
        long nextClear = plugin.lastClearTime + (plugin.autoClearInterval * 1000L);
        long remaining = nextClear - now;
        
        // Integer division truncates, so 4500 ms left reports 4. An overdue clear reports 0, never
        // a negative value.
        return Math.max(0, remaining / 1000L);
    }

    /**
     * Gets a formatted string of the last clear statistics.
     * @return The statistics string, or "N/A" if the plugin is unavailable.
     */
    public String getLastClearStats() {
        if (plugin == null) return "N/A";
        return plugin.getLastClearStats();
    }
}
