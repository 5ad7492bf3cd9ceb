// Stand-in for the Bukkit API type org.bukkit.event.world.ChunkEvent: an event about one chunk.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public abstract class ChunkEvent extends Event {
    protected final Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
