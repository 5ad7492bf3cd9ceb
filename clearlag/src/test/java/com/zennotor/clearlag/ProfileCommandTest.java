package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** `profile` runs spark and sends the report link it logs to clearlag.profile holders and the console. */
class ProfileCommandTest extends StandInTest {

    @Test
    void reportLinkReachesProfileHoldersAndConsole() throws Exception {
        with.add("spark");
        start();
        StandInPlayer steve = player("Steve", false, "clearlag.profile");
        StandInPlayer alex = player("Alex", true);
        StandInPlayer bob = player("Bob", false);
        console("as Steve cl profile");
        assertEquals(List.of("[ClearLag] Profiler started; the report link follows in about a minute."), steve.messages());
        assertEquals(List.of("[ClearLag] A profile is already running."), console("cl profile"));

        // spark's run is 60 s long; stopping it ends the run the same way, with the report line in the log.
        console("spark profiler stop");
        assertTrue(waitUntil(() -> alex.messages().size() == 1, 20), alex.messages().toString());
        waitTicks(1); // the same task then tells the console
        String report = alex.messages().get(0);
        assertTrue(report.matches("\\[ClearLag] Profiler report: https://spark\\.lucko\\.me/[A-Za-z0-9]+"), report);
        assertEquals(report, steve.messages().get(1));
        assertTrue(server.consoleMessages().contains(report));
        assertEquals(List.of(), bob.messages());
    }

    @Test
    void refusesWithoutSparkOrWhenDisabled() throws Exception {
        start();
        assertEquals(List.of("[ClearLag] Spark plugin is missing! Please install Spark to use this feature."),
                console("cl profile"));
        with.add("spark");
        restart("profiler.enabled", false);
        assertEquals(List.of("[ClearLag] Profiler is disabled in config.yml."), console("cl profile"));
    }
}
