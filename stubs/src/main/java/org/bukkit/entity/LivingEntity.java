// Stand-in for the Bukkit API type org.bukkit.entity.LivingEntity: only the members this plug-in calls.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    boolean getRemoveWhenFarAway();

    boolean isLeashed();
}
