package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Samples land in plugins/ClearLag/metrics.db, and `history [window]` reports those of the window. */
class MetricsHistoryTest extends StandInTest {

    @Test
    void samplesLandInTheDatabase() throws Exception {
        start("metrics-history.enabled", true, "metrics-history.sample-interval-seconds", 5);
        // Alex joins first, so the mob AI optimisation keeps the zombies near him.
        player("Alex", true);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 5);
        server.drop(Material.STONE, 10, server.getWorld("world").getSpawnLocation());

        // The first sample is taken after 200 ticks and written 20 ticks later.
        File db = new File(dataFolder(), "metrics.db");
        assertTrue(waitUntil(() -> !rows(db).isEmpty(), 300), log.toString());
        // Players are not counted as entities; the item is counted among them and as an item; 3 worlds x 25 chunks.
        assertEquals("6 1 75 1", rows(db).get(0));
    }

    @Test
    void historyReportsTheSamplesOfTheWindow() throws Exception {
        long now = System.currentTimeMillis();
        dataFolder().mkdirs();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder(), "metrics.db"))) {
            db.createStatement().executeUpdate("CREATE TABLE metrics (ts INTEGER PRIMARY KEY, tps REAL, mspt REAL,"
                    + " cpu REAL, ram_used REAL, ram_total REAL, entities INTEGER, items INTEGER, chunks INTEGER,"
                    + " players INTEGER)");
            PreparedStatement insert = db.prepareStatement("INSERT INTO metrics VALUES (?,?,?,?,?,?,?,?,?,?)");
            // ts, tps, mspt, cpu, ram used, ram total, entities, items, chunks, players
            for (double[] row : new double[][] {{now - 20 * 60_000, 20, 50, 10, 100, 200, 10, 2, 75, 1},
                    {now - 10 * 60_000, 10, 100, -1, 300, 400, 20, 4, 75, 3},
                    {now - 2 * 3_600_000, 4, 250, 90, 500, 600, 100, 50, 80, 5}}) {
                for (int i = 0; i < row.length; i++) {
                    insert.setDouble(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
        start("metrics-history.enabled", true);

        List<String> lines = history("30m");
        assertEquals("--- Metrics history (30m) ---", lines.get(1));
        assertTrue(lines.get(2).startsWith("Samples: 2 ("), lines.toString());
        assertTrue(lines.containsAll(List.of("TPS: avg 15, min 10", "MSPT: avg 75, max 100",
                "CPU %: avg 10, max 10", "RAM used (MB): avg 200, max 300",
                "Entities: avg 15, max 20 (items avg 3, max 4)", "Loaded chunks: avg 75, max 75",
                "Players: avg 2, max 3")), lines.toString());
        // Without a window the last 24 hours are reported, which holds the older sample too.
        lines = history("");
        assertEquals("--- Metrics history (24h) ---", lines.get(1));
        assertTrue(lines.containsAll(List.of("TPS: avg 11.33, min 4", "Entities: avg 43.33, max 100 (items avg 18.67, max 50)")),
                lines.toString());
        assertEquals(List.of("[ClearLag] Usage: /clearlag history <30m|24h|7d>"), console("cl history 0m"));

        restart("metrics-history.enabled", false);
        assertEquals(List.of("[ClearLag] The metrics history feature is disabled in config.yml."),
                console("cl history 30m"));
    }

    /** Runs `cl history <window>` and waits for the report rendered after the query. */
    private List<String> history(String window) {
        int before = server.consoleMessages().size();
        console(("cl history " + window).trim());
        assertTrue(waitUntil(() -> server.consoleMessages().stream().skip(before)
                .anyMatch(line -> line.startsWith("Players:") || line.startsWith("No samples")), 100));
        return server.consoleMessages().subList(before, server.consoleMessages().size());
    }

    /** The stored samples as "entities items chunks players", oldest first. */
    private static List<String> rows(File db) {
        if (!db.isFile()) {
            return List.of();
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT entities, items, chunks, players FROM metrics ORDER BY ts")) {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
            }
            return rows;
        } catch (java.sql.SQLException e) {
            // The table does not exist until the plug-in has made it.
            return List.of();
        }
    }
}
