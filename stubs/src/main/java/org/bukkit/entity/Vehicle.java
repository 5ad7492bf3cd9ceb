// Stand-in for the Bukkit API type org.bukkit.entity.Vehicle: vehicles.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
