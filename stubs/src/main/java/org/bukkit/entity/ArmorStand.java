// Stand-in for the Bukkit API type org.bukkit.entity.ArmorStand: armour stands.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
