// Stand-in for the Bukkit API type org.bukkit.event.world.ChunkLoadEvent: a chunk that has been loaded.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public ChunkLoadEvent(Chunk chunk) {
        super(chunk);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
