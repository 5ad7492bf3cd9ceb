package com.zennotor.clearlag;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lazily created singleton. The plugin reference is resolved once, on the first getInstance()
 * call.
 */
public class ClearLagAPI {

    private static ClearLagAPI instance;
    private final ClearLag plugin;

    private ClearLagAPI() {
        this.plugin = JavaPlugin.getPlugin(ClearLag.class);
    }

    public static ClearLagAPI getInstance() {
        if (instance == null) {
            instance = new ClearLagAPI();
        }
        return instance;
    }

    /**
     * Führt sofort einen ClearLag-Durchlauf aus.
     */
    public void forceClear() {
        // The clear runs through the console command, so it follows the same path and
        // permissions-free execution as the console.
        if (plugin != null) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "clearlag clear all");
        }
    }

    /**
     * Tötet Mobs eines bestimmten Typs.
     *
     * @param mobType Der Name des Mob-Typs (z.B. "ZOMBIE", "COW")
     * @return Anzahl der toten Entities
     */
    public int killMobs(String mobType) {
        if (plugin == null) return 0;
        return plugin.killMobs(mobType);
    }

    /**
     * Prüft, ob das Auto-Cleanup-System aktiv ist.
     */
    public boolean isAutoClearEnabled() {
        return plugin != null && plugin.autoClearEnabled;
    }

    /**
     * Gibt die Anzahl der Items zurück, die beim letzten Clear gelöscht wurden.
     */
    public int getLastClearItemCount() {
        if (plugin == null) return 0;
        return plugin.getLastClearItems();
    }

    /**
     * Gibt die Anzahl der Entities zurück, die beim letzten Clear gelöscht wurden.
     */
    public int getLastClearEntityCount() {
        if (plugin == null) return 0;
        return plugin.getLastClearEntities();
    }

    /**
     * Gibt die Zeit in Sekunden bis zum nächsten automatischen Cleanup zurück.
     * Gibt -1 zurück, wenn Auto-Cleanup deaktiviert ist.
     */
    public long getSecondsUntilNextClear() {
        if (plugin == null || !plugin.autoClearEnabled) return -1;
        long currentTime = System.currentTimeMillis();
        // Example: interval 300 s and last clear 120 s ago gives 180000 ms left, which returns
        // 180. Integer division truncates partial seconds, and an overdue clear yields 0 rather
        // than a negative value.
        long timeUntilNextClear = (plugin.lastClearTime + (plugin.autoClearInterval * 1000L)) - currentTime;
        return Math.max(0, timeUntilNextClear / 1000L);
    }

    /**
     * Gibt eine Zusammenfassung über die letzten Clear-Statistiken zurück.
     */
    public String getLastClearStats() {
        if (plugin == null) return "N/A";
        return plugin.getLastClearStats();
    }
}
