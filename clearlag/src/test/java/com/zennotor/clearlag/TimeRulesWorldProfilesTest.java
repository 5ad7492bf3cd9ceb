/*
 * Checks that /cl timerules and /cl worldprofiles, used from the console and by a player holding
 * their permissions, answer each switch, write it to config.yml at once, and report the same state
 * after a restart.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl timerules and /cl worldprofiles switch their settings, save them to config.yml and keep them. */
class TimeRulesWorldProfilesTest extends StandInTest {

    @Test
    void switchesAreSavedAndKeptAcrossRestart() throws Exception {
        start();
        // Both switches start OFF in the bundled config.
        assertEquals(List.of("Time rules: OFF", "Event mode: OFF"), console("cl timerules"));
        assertEquals(List.of("Time rules set to ON."), console("cl timerules on"));
        assertEquals(List.of("Per-world profiles set to ON."), console("cl worldprofiles on"));
        StandInPlayer tim = player("Tim", false, "clearlag.timerules", "clearlag.worldprofiles");
        console("as Tim cl timerules eventon");
        console("as Tim cl worldprofiles world world_nether off");
        assertEquals(List.of("Time-rule event mode set to ON.", "World profile for world_nether set to OFF."),
                tim.messages());

        // The file is read straight from disk, which proves that each command saved its change
        // without a reload.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
        assertEquals(true, config.get("auto-clear.time-rules.enabled"));
        assertEquals(true, config.get("auto-clear.time-rules.event.enabled"));
        assertEquals(true, config.get("auto-clear.per-world-profiles.enabled"));
        assertEquals(false, config.get("auto-clear.per-world-profiles.worlds.world_nether.enabled"));
        // Turning a world's profile off also writes an interval of 300 seconds for it, which the
        // status after the restart reports.
        assertEquals(300, config.get("auto-clear.per-world-profiles.worlds.world_nether.interval-seconds"));

        restart();
        assertEquals(List.of("Time rules: ON", "Event mode: ON"), console("cl timerules"));
        assertEquals("Per-world profiles: ON", console("cl worldprofiles status").get(0));
        assertEquals(List.of("Profile world_nether: OFF, interval=300s"),
                console("cl worldprofiles world world_nether status"));
    }
}
