// Stand-in for the Bukkit API type org.bukkit.entity.Minecart: minecarts.
package org.bukkit.entity;

public interface Minecart extends Vehicle {
}
