// Stand-in for the Bukkit API type org.bukkit.entity.Boat: boats and rafts.
package org.bukkit.entity;

public interface Boat extends Vehicle {
}
