/*
 * Checks performance monitoring end to end. Warnings, lag snapshots and the boss bar all use a 10
 * TPS threshold. At normal speed no warning may reach the holder of clearlag.warnings.receive.
 * Then 300 ms of lag per tick must bring the low-TPS warning to that player only, a red bar to the
 * player who opened the boss bar, and exactly one snapshot file with an auto-trigger reason.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Monitoring fills the TPS/CPU/RAM history, warns on low TPS, takes a lag snapshot, refreshes the boss bar. */
class PerformanceMonitoringTest extends StandInTest {

    @Test
    void lowTpsInTheSamplesWarnsSnapshotsAndColoursTheBar() throws Exception {
        start("auto-updater.enabled", false, "auto-clear.enabled", false,
                "optimizations.performance-warnings.tps-threshold", 10.0,
                "optimizations.performance-warnings.check-interval-seconds", 1,
                "optimizations.performance-warnings.startup-delay-seconds", 0,
                "lag-snapshots.enabled", true, "lag-snapshots.auto-trigger-tps", 10.0,
                "bossbar-performance-meter.enabled", true, "bossbar-performance-meter.refresh-interval-ticks", 5);
        StandInPlayer wendy = player("Wendy", false, "clearlag.warnings.receive");
        StandInPlayer bob = player("Bob", false, "clearlag.bossbar");
        server.playerCommand(bob, "cl bossbar");
        // 45 normal ticks give the monitor samples above the threshold before any lag is added.
        waitTicks(45);
        assertTrue(specsTps() > 10.0);
        assertTrue(wendy.messages().isEmpty(), wendy.messages().toString());

        // 300 ms per tick allows at most about 1000 / 300 ≈ 3.3 TPS, well under 10.
        console("lag 300");
        assertTrue(waitUntil(() -> wendy.messages().stream().anyMatch(m -> m.startsWith("[ClearLag] Low TPS: ")), 100),
                wendy.messages().toString());
        // Bob holds only clearlag.bossbar, so the warning must not reach him.
        assertTrue(bob.messages().stream().noneMatch(m -> m.contains("Low TPS")));
        assertTrue(waitUntil(() -> bob.messages().stream().anyMatch(m -> m.endsWith("RED SOLID")), 20),
                bob.messages().toString());
        File folder = new File(dataFolder(), "snapshots");
        assertTrue(waitUntil(() -> folder.list() != null && folder.list().length == 1, 20));
        console("lag 0");
        File[] snapshots = folder.listFiles();
        assertTrue(Files.readString(snapshots[0].toPath()).contains("Reason: Auto-Triggered (TPS: "));
        // The reported TPS is still below 10 right after the lag is removed.
        assertTrue(specsTps() < 10.0);
    }

    private double specsTps() {
        return Double.parseDouble(console("cl specs").get(1).substring(5).replace(',', '.'));
    }
}
