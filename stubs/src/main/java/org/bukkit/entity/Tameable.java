// Stand-in for the Bukkit API type org.bukkit.entity.Tameable (an Animals in Bukkit, a Breedable here): only the
// members this plug-in calls.
package org.bukkit.entity;

public interface Tameable extends Breedable {
    boolean isTamed();
}
