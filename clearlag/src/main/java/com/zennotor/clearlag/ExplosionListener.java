/*
 * When config option optimizations.tnt-no-drops is on (true if unset), any exploding entity whose
 * type name contains "TNT" has its yield set to 0, so the blocks it destroys drop nothing.
 */
package com.zennotor.clearlag;

import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ExplosionListener implements Listener {

    @EventHandler
    public void onExplode(EntityExplodeEvent e) {
        ClearLag plugin = JavaPlugin.getPlugin(ClearLag.class);
        if (!plugin.getConfig().getBoolean("optimizations.tnt-no-drops", true)) return;

        EntityType type = e.getEntityType();
        String name = type.name();
        
        if (name.contains("TNT") || name.contains("PRIMED_TNT")) {
            e.setYield(0f);
        }
    }
}
