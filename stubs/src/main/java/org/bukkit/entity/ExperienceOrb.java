// Stand-in for the Bukkit API type org.bukkit.entity.ExperienceOrb: only the members this plug-in calls
// (getCount/setCount by reflection).
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int value);

    /** Paper: how many orbs this one stands for. */
    int getCount();

    void setCount(int count);
}
