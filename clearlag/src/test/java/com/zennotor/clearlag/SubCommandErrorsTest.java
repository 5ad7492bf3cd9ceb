/*
 * Checks that a player without permissions is refused every listed sub-command and that the
 * refusal leaves the world and the files as they were. Also checks the usage and number messages
 * that wrong arguments produce, from the console and from a player who holds the permission.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Refusals without permission, and the argument errors of these sub-commands. */
class SubCommandErrorsTest extends StandInTest {

    @Test
    void playerWithoutPermissionIsRefusedAndNothingChanges() throws Exception {
        // Mob AI optimisation would despawn the test's mobs far from players on its first run.
        start("optimizations.ai-optimization.enabled", false);
        // Block 88 is in chunk 5,5, the chunk the refused unloadchunk names. The second zombie is
        // in chunk 0,0.
        spawn(EntityType.ZOMBIE, 88, 64, 88, 1);
        spawn(EntityType.ZOMBIE, 3, 64, 3, 1);
        byte[] config = Files.readAllBytes(new File(dataFolder(), "config.yml").toPath());
        StandInPlayer steve = player("Steve", false);
        List<String> lines = List.of("info", "snapshot", "chunkfinder 3", "unloadchunk world 5 5", "nuke", "validate",
                "timerules on", "worldprofiles on", "worldprofiles world world off");
        for (String line : lines) {
            console("as Steve cl " + line);
        }
        // Exactly one refusal must come for each of the nine lines, and nothing else.
        assertEquals(Collections.nCopies(lines.size(), "[ClearLag] You do not have permission to do that."),
                steve.messages());
        assertFalse(new File(dataFolder(), "snapshots").exists());
        assertTrue(sync(() -> server.getWorld("world").isChunkLoaded(5, 5)));
        // Three entities are the two zombies and Steve, so the refused nuke removed nothing.
        assertEquals(3, sync(() -> server.getWorld("world").getEntities().size()));
        assertArrayEquals(config, Files.readAllBytes(new File(dataFolder(), "config.yml").toPath()));
    }

    @Test
    void argumentErrors() throws Exception {
        start();
        assertEquals(List.of("[ClearLag] Usage: /clearlag chunkfinder <count>"), console("cl chunkfinder"));
        assertEquals(List.of("[ClearLag] '0' must be greater than 0."), console("cl chunkfinder 0"));
        assertEquals(List.of("[ClearLag] 'many' is not a number."), console("cl chunkfinder many"));
        assertEquals(List.of("[ClearLag] Usage: /clearlag unloadchunk <world> <x> <z>"), console("cl unloadchunk world 1"));
        assertEquals(List.of("[ClearLag] World 'nowhere' was not found."), console("cl unloadchunk nowhere 0 0"));
        // Both coordinates appear in the one message, joined by "or", when either is not a number.
        assertEquals(List.of("[ClearLag] 'a or 0' is not a number."), console("cl unloadchunk world a 0"));
        // The timerules and worldprofiles usage lines have no "[ClearLag]" prefix, unlike the ones
        // above.
        assertEquals(List.of("Usage: /clearlag timerules <status|on|off|eventon|eventoff>"), console("cl timerules maybe"));
        assertEquals(List.of("Usage: /clearlag worldprofiles <on|off|status>"), console("cl worldprofiles maybe"));
        assertEquals(List.of("Usage: /clearlag worldprofiles world <world> <on|off|status>"),
                console("cl worldprofiles world world"));
        assertEquals(List.of("Usage: /clearlag worldprofiles world <world> <on|off|status>"),
                console("cl worldprofiles world world maybe"));
        // Nia holds clearlag.nuke, so her bad counts reach the argument checks instead of the
        // permission refusal.
        StandInPlayer nia = player("Nia", false, "clearlag.nuke");
        console("as Nia cl nuke 0");
        console("as Nia cl nuke far");
        assertEquals(List.of("[ClearLag] '0' must be greater than 0.", "[ClearLag] 'far' is not a number."),
                nia.messages());
    }
}
