// Stand-in for the Bukkit API type org.bukkit.entity.HumanEntity: a human-shaped living entity (players).
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
