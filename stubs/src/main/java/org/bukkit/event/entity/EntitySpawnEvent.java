// Stand-in for the Bukkit API type org.bukkit.event.entity.EntitySpawnEvent: an entity about to be added to a world;
// CreatureSpawnEvent and ItemSpawnEvent share its listeners.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntitySpawnEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private boolean cancelled;

    public EntitySpawnEvent(Entity entity) {
        super(entity);
    }

    public Location getLocation() {
        return getEntity().getLocation();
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
