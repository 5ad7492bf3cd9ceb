// Stand-in for the Bukkit API type org.bukkit.event.hanging.HangingPlaceEvent: a player hanging an item frame,
// painting or the like (HangingEvent in between is left out).
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class HangingPlaceEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Hanging hanging;
    private final Player player;
    private boolean cancelled;

    public HangingPlaceEvent(Hanging hanging, Player player) {
        this.hanging = hanging;
        this.player = player;
    }

    public Hanging getEntity() {
        return hanging;
    }

    public Player getPlayer() {
        return player;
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
