package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The update check asks the release API (api.modrinth.com, mapped to the HTTPS stand-in on port 443 by
 * stubs/hosts) and an op joining later is told of a newer version; not when the listed version is the running one.
 */
class UpdateCheckTest extends StandInTest {

    @Test
    void opJoiningSeesTheNoticeOnlyForAnotherVersion() throws Exception {
        File versions = new File(dir, "versions.json");
        Files.writeString(versions.toPath(), "[{\"version_number\": \"1.1.0\"}, {\"version_number\": \"1.0.0\"}]");
        startHttps(443, versions);
        start();
        assertTrue(waitUntil(() -> server.consoleMessages().contains("New version: 1.1.0"), 100), log.toString());
        StandInPlayer alex = player("Alex", true);
        StandInPlayer steve = player("Steve", false);
        // The notice follows the join by 60 ticks.
        assertTrue(waitUntil(() -> alex.messages().size() == 6, 80));
        assertEquals(List.of("------------------------------", "A new version of ClearLag is available!",
                "Current version: 1.0.0", "New version: 1.1.0", "Download: https://modrinth.com/plugin/clearlag++",
                "------------------------------"), alex.messages());
        assertEquals(List.of(), steve.messages());

        Files.writeString(versions.toPath(), "[{\"version_number\": \"1.0.0\"}]");
        server.stop();
        start();
        assertTrue(waitUntil(() -> server.consoleMessages()
                .contains("[ClearLag] You are running the latest version (1.0.0)"), 100), log.toString());
        StandInPlayer alexAgain = player("Alex", true);
        waitTicks(70);
        assertEquals(List.of(), alexAgain.messages());
    }
}
