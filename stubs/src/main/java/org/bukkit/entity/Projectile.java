// Stand-in for the Bukkit API type org.bukkit.entity.Projectile: projectiles.
package org.bukkit.entity;

public interface Projectile extends Entity {
}
