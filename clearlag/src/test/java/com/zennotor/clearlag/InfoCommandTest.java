/*
 * Compares the info output, on the console and for a non-op holding only the info permission, with
 * lines built from the built plugin.yml and the config values passed to start.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl info shows version, author and website from plugin.yml and the auto-clear status and interval. */
class InfoCommandTest extends StandInTest {

    @Test
    void infoOnConsoleAndForPlayer() throws Exception {
        // Auto-clear is off with a 120-second interval, so both info lines come from config rather
        // than defaults.
        start("auto-clear.enabled", false, "auto-clear.interval-seconds", 120);
        // Read from the build output, so version, author and website follow the built plugin.yml.
        YamlConfiguration pluginYml = YamlConfiguration.loadConfiguration(new File("target/classes/plugin.yml"));
        // Only the first listed author is shown.
        List<String> info = List.of("--- ClearLag Info ---",
                "Version: " + pluginYml.getString("version"),
                "Author: " + pluginYml.getStringList("authors").get(0),
                "Website: " + pluginYml.getString("website"),
                "Auto-clear: disabled",
                "Auto-clear interval: 120 seconds");
        assertEquals(info, console("cl info"));

        StandInPlayer pat = player("Pat", false, "clearlag.info");
        console("as Pat cl info");
        // Pat gets the same six lines as the console.
        assertEquals(info, pat.messages());
    }
}
