// Stand-in for the Bukkit API type org.bukkit.entity.FishHook: fishing bobbers.
package org.bukkit.entity;

public interface FishHook extends Projectile {
}
