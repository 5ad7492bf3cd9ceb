package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Job 37: bStats starts with the plug-in without error, writes plugins/bStats/config.yml and schedules its
 * submissions. (It first submits the chart values after 3 to 6 minutes, so they are seen by hand: see README.)
 */
class BStatsTest extends StandInTest {

    @Test
    void metricsStartWithThePlugin() throws Exception {
        start();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dir, "plugins/bStats/config.yml"));
        assertTrue(config.getBoolean("enabled"));
        assertEquals(36, config.getString("serverUuid", "").length());
        assertTrue(log.stream().noneMatch(line -> line.contains("bStats")), log.toString());
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("bStats-Metrics")));
    }
}
