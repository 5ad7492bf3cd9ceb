package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** First start writes the data files, a restart adds missing config keys, stop disables cleanly. */
class EnableDisableTest extends StandInTest {

    @Test
    void firstStartWritesFilesRestartAddsMissingKeysStopDisables() throws Exception {
        start();
        for (String name : List.of("config.yml", "messages.yml", "playerdata.yml", "log.yml", "README.md")) {
            assertTrue(new File(dataFolder(), name).isFile(), name);
        }
        assertTrue(log.contains("INFO [ClearLag] ClearLag has been successfully enabled!"), log.toString());

        server.stop();
        File configFile = new File(dataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        config.set("auto-clear.interval-seconds", null);
        // No update check on the second run, so nothing runs off the tick thread while it stops.
        config.set("auto-updater.enabled", false);
        config.save(configFile);
        start();
        assertEquals(300, YamlConfiguration.loadConfiguration(configFile).getInt("auto-clear.interval-seconds", -1));

        log.clear();
        server.stop();
        assertTrue(log.contains("INFO [ClearLag] ClearLag has been disabled!"), log.toString());
        assertTrue(log.stream().noneMatch(line -> line.startsWith("SEVERE") || line.startsWith("WARNING")),
                log.toString());
    }
}
