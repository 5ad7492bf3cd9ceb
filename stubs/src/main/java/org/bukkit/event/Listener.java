// Stand-in for the Bukkit API type org.bukkit.event.Listener: marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
