package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl unloadchunk <world> <x> <z> unloads a loaded chunk, its entities leaving the world with it. */
class UnloadChunkCommandTest extends StandInTest {

    @Test
    void unloadsChunkOnConsoleAndForPlayer() throws Exception {
        // Mob AI optimisation would despawn the test's mobs far from players on its first run.
        start("optimizations.ai-optimization.enabled", false);
        Entity zombie = spawn(EntityType.ZOMBIE, 88, 64, 88, 1).get(0);
        assertEquals(List.of("[ClearLag] Chunk 5, 5 in world unloaded."), console("cl unloadchunk world 5 5"));
        assertFalse(sync(() -> server.getWorld("world").isChunkLoaded(5, 5)));
        assertFalse(sync(() -> server.getWorld("world").getEntities().contains(zombie)));
        assertEquals(List.of("[ClearLag] Chunk 5, 5 in world is not loaded."), console("cl unloadchunk world 5 5"));

        StandInPlayer una = player("Una", false, "clearlag.unloadchunk");
        console("as Una cl unloadchunk world_nether 1 -1");
        assertEquals(List.of("[ClearLag] Chunk 1, -1 in world_nether unloaded."), una.messages());
        assertFalse(sync(() -> server.getWorld("world_nether").isChunkLoaded(1, -1)));
    }
}
