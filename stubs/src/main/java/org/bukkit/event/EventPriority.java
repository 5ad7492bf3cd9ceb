// Stand-in for the Bukkit API type org.bukkit.event.EventPriority: listeners run in declaration order.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
