// Stand-in for the Bukkit API type org.bukkit.event.Event: the base of every event.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
