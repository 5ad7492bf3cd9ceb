package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl chunkfinder <count> ranks the loaded chunks by entities, scanned over several ticks. */
class ChunkFinderCommandTest extends StandInTest {

    @Test
    void busiestChunksOnConsoleAndForPlayer() throws Exception {
        // A few chunks per tick, so the scan of the 75 loaded chunks takes many ticks.
        // Mob AI optimisation would despawn the test's mobs far from players on its first run.
        start("chunk-scan.chunks-per-tick", 4, "optimizations.ai-optimization.enabled", false);
        spawn(EntityType.ZOMBIE, 40, 64, 40, 4);
        spawn(EntityType.ZOMBIE, -20, 64, 20, 1);
        server.drop(Material.STONE, 5, new Location(server.getWorld("world"), -20, 64, 20));
        server.drop(Material.DIRT, 5, new Location(server.getWorld("world"), -20, 64, 20));

        // The result is not there when the command returns.
        assertEquals(List.of("[ClearLag] Scanning loaded chunks..."), console("cl chunkfinder 2"));
        List<String> top2 = List.of("--- Top 2 chunks by entity count ---",
                "#1 world [2, 2]: 4 entities (0 items, 4 mobs)",
                "#2 world [-2, 1]: 3 entities (2 items, 1 mobs)");
        List<String> consoleLines = await(() -> server.consoleMessages(), 4);
        assertEquals(top2, consoleLines.subList(consoleLines.size() - 3, consoleLines.size()));

        StandInPlayer finn = player("Finn", false, "clearlag.chunkfinder");
        console("as Finn cl chunkfinder 1");
        assertEquals(List.of("[ClearLag] Scanning loaded chunks...", "--- Top 1 chunks by entity count ---",
                "#1 world [2, 2]: 4 entities (0 items, 4 mobs)"), await(finn::messages, 3));
    }

    /** Waits (at most 10 s of ticks) until the list holds at least size lines; returns it. */
    private List<String> await(Supplier<List<String>> lines, int size) {
        for (int i = 0; i < 200 && lines.get().size() < size; i++) {
            waitTicks(1);
        }
        assertTrue(lines.get().size() >= size, lines.get().toString());
        return lines.get();
    }
}
