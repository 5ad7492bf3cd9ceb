// Stand-in for the Bukkit API type org.bukkit.entity.Breedable: animals that can be bred.
package org.bukkit.entity;

public interface Breedable extends Ageable {
}
