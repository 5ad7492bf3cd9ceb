// Stand-in for the Bukkit API type org.bukkit.entity.ItemFrame: item frames.
package org.bukkit.entity;

public interface ItemFrame extends Hanging {
}
