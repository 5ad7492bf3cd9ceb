// Stand-in for the Bukkit API type org.bukkit.entity.Ageable (a Creature in Bukkit, a Mob here): only the members
// this plug-in calls.
package org.bukkit.entity;

public interface Ageable extends Mob {
    boolean isAdult();

    void setBaby();
}
