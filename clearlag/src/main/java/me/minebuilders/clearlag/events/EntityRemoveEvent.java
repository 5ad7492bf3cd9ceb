package me.minebuilders.clearlag.events;

import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before entities are removed for lag clearing. The list is the live one: a listener that
 * takes an entity out of it keeps that entity.
 */
public class EntityRemoveEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final List<Entity> entityList;
    private final World world;

    public EntityRemoveEvent(List<Entity> entityList, World world) {
        this.entityList = entityList;
        this.world = world;
    }

    public List<Entity> getEntityList() {
        return entityList;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
