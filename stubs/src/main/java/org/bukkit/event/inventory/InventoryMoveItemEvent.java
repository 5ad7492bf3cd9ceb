// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryMoveItemEvent: an item about to move out of
// an inventory (a hopper pulling or pushing).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Inventory source;
    private boolean cancelled;

    public InventoryMoveItemEvent(Inventory source) {
        this.source = source;
    }

    public Inventory getSource() {
        return source;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
