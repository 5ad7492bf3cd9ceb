// Stand-in for the Bukkit API type org.bukkit.entity.Hanging: entities hung on a block.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
