// Stand-in for the Bukkit API type org.bukkit.event.Cancellable: an event whose action can be cancelled.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
