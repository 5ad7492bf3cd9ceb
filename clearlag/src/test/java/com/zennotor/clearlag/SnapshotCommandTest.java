/*
 * Checks that /cl snapshot, run first from the console and then by a player holding
 * clearlag.snapshot, answers with one fixed line and writes one text report under the data
 * folder's snapshots folder. After each call, takeSnapshotFile reads that report and deletes it,
 * so the next call again finds exactly one file.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl snapshot writes a lag snapshot with TPS, RAM, entity and chunk counts under snapshots/. */
class SnapshotCommandTest extends StandInTest {

    @Test
    void snapshotFileFromConsoleAndPlayer() throws Exception {
        // Mob AI optimisation would despawn the test's mobs far from players on its first run.
        start("optimizations.ai-optimization.enabled", false);
        // Block 40 lies in chunk 40 >> 4 = 2 on both axes, so all three zombies fall in chunk 2,
        // 2, the chunk the report ranks first.
        spawn(EntityType.ZOMBIE, 40, 64, 40, 3);
        assertEquals(List.of("[ClearLag] Lag snapshot created; see the console and the snapshots folder."),
                console("cl snapshot"));
        String text = takeSnapshotFile();
        assertTrue(text.startsWith("--- Lag Snapshot ---\nReason: Manually triggered by CONSOLE\n"), text);
        assertTrue(text.contains("\nTPS (1m, 5m, 15m): "), text);
        assertTrue(text.contains("\nWorld 'world': 3 entities, "), text);
        assertTrue(text.contains("\nTotal Entities: 3\n"), text);
        assertTrue(text.contains("Top Laggy Chunks (Entity Count):\n- [world] 2, 2: 3 entities\n"), text);

        // Sam joining adds a player entity to "world", so the second report counts 4 entities
        // where the first counted 3.
        StandInPlayer sam = player("Sam", false, "clearlag.snapshot");
        console("as Sam cl snapshot");
        assertEquals(List.of("[ClearLag] Lag snapshot created; see the console and the snapshots folder."),
                sam.messages());
        text = takeSnapshotFile();
        assertTrue(text.contains("Reason: Manually triggered by Sam\n"), text);
        assertTrue(text.contains("\nTotal Entities: 4\n"), text);
    }

    /** Reads and deletes the one snapshot file. */
    private String takeSnapshotFile() throws Exception {
        File[] files = new File(dataFolder(), "snapshots").listFiles();
        // Only one file may exist at a time, which holds only because each report is deleted once
        // it has been read.
        assertEquals(1, files.length);
        // The name carries the creation time as year-month-day_hour-minute-second, with a .txt
        // extension.
        assertTrue(files[0].getName().matches("snapshot_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"), files[0].getName());
        String text = Files.readString(files[0].toPath());
        assertTrue(files[0].delete());
        return text;
    }
}
