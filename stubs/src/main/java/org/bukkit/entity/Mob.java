// Stand-in for the Bukkit API type org.bukkit.entity.Mob: only the members this plug-in calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    boolean isAware();

    void setAware(boolean aware);
}
