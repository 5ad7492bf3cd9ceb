/*
 * Checks automatic restarts end to end: startRestartingSoon configures a restart a few seconds
 * away with a chosen method, and waitUntilRestart polls ticks until the server stops or the
 * COMMAND method's log line appears. The first two tests then inspect what players and the console
 * received and whether the server stopped, restarted or kept running. The schedule test reads the
 * "Next restart" line that each cl reload writes to the log, and reload clears the log first so
 * only that reload's lines count.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Automatic restarts (auto-restart.*): schedule, countdown to players and console, stop method. */
class AutoRestartTest extends StandInTest {
    /**
     * Regular expression, so brackets are escaped; "s?" accepts both "second" and "seconds".
     */
    private static final String COUNTDOWN = "\\[ClearLag] The server restarts in \\d seconds?!";

    @Test
    void countdownReachesPlayersAndConsoleThenServerStops() throws Exception {
        // The pre-restart command /cl info runs on the console, which is why its header shows up
        // in the console output below.
        startRestartingSoon("STOP", "auto-restart.pre-restart-commands", List.of("/cl info"));
        StandInPlayer steve = player("Steve", false);
        waitUntilRestart();
        assertFalse(server.isRunning());
        server.stop();

        List<String> got = steve.messages();
        // Each pattern has to match at least one line; the order of the lines is not checked.
        for (String line : List.of(COUNTDOWN, "\\[title] Restart in \\ds \\| ", "\\[actionbar] Server restart in \\d.*",
                "\\[bossbar\\] Server restart in \\d.*", "\\[sound] BLOCK_NOTE_BLOCK_PLING",
                "\\[kicked] The server is restarting. ")) {
            assertTrue(got.stream().anyMatch(g -> g.matches(line)), line + " in " + got);
        }
        List<String> console = server.consoleMessages();
        assertTrue(console.stream().anyMatch(line -> line.matches(COUNTDOWN)), console.toString());
        assertTrue(console.contains("--- ClearLag Info ---"), console.toString());
    }

    @Test
    void restartAndCommandMethodsAndDisplaysSwitchedOff() throws Exception {
        // With chat, boss bar and sound off, only the title and action bar should reach the
        // player.
        startRestartingSoon("RESTART", "auto-restart.display.chat", false, "auto-restart.display.bossbar", false,
                "auto-restart.sound.enabled", false);
        StandInPlayer steve = player("Steve", false);
        waitUntilRestart();
        assertTrue(server.isRestarting(), "the server's restart command ran");
        List<String> got = steve.messages();
        assertTrue(got.stream().anyMatch(line -> line.startsWith("[title] Restart in "))
                && got.stream().anyMatch(line -> line.startsWith("[actionbar] Server restart in ")), got.toString());
        assertTrue(got.stream().noneMatch(line -> line.startsWith("[ClearLag]") || line.startsWith("[sound]")
                || line.startsWith("[bossbar")), got.toString());
        assertTrue(server.consoleMessages().stream().noneMatch(line -> line.matches(COUNTDOWN)));

        // With the COMMAND method the configured command runs and the server stays up.
        restart("auto-restart.method", "COMMAND", "auto-restart.command", "/cl info");
        waitUntilRestart();
        assertTrue(server.isRunning());
        assertTrue(server.consoleMessages().contains("--- ClearLag Info ---"), server.consoleMessages().toString());
    }

    @Test
    void scheduleFromDailyTimesIntervalAndMinimumUptime() throws Exception {
        // A zone in which it is now between 12:00 and 13:00, so "today" and "tomorrow" are fixed.
        ZoneOffset zone = ZoneOffset.ofHours(12 - Instant.now().atZone(ZoneOffset.UTC).getHour());
        // before and after bracket the start, since interval points count from a start time known
        // only within that span.
        long before = System.currentTimeMillis();
        start("auto-updater.enabled", false, "auto-restart.enabled", true, "auto-restart.timezone", zone.getId(),
                "auto-restart.min-uptime-minutes", 0, "auto-restart.times", List.of("7:30", "14:00", "x"));
        long after = System.currentTimeMillis();
        // 7:30 has passed and 14:00 is still ahead today; the entry "x" only logs a warning.
        assertNextRestart("today at 14:00");
        assertTrue(log.contains("WARNING [ClearLag] auto-restart.times: 'x' is not a time like 04:00 - ignored."));

        // The bare number 600 ends up as 10:00, already past at noon, so the next restart is
        // tomorrow.
        reload("auto-restart.times", List.of("600"));
        assertNextRestart("tomorrow at 10:00");
        // 180 minutes of uptime would end after 14:00 today, which is at most two hours away, so
        // 14:00 tomorrow is chosen.
        reload("auto-restart.times", List.of("14:00"), "auto-restart.min-uptime-minutes", 180);
        assertNextRestart("tomorrow at 14:00");

        // Interval points count from the start: with 150 minutes of minimum uptime, 1 h gives start + 3 h.
        reload("auto-restart.times", List.of("23:00"), "auto-restart.interval-hours", 1.0,
                "auto-restart.min-uptime-minutes", 150);
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
        // Both ends of the start span are formatted, because they may fall on different minutes.
        List<String> expected = List.of("today at " + clock.format(Instant.ofEpochMilli(before + 3 * 3_600_000L)),
                "today at " + clock.format(Instant.ofEpochMilli(after + 3 * 3_600_000L)));
        assertTrue(expected.stream().anyMatch(at -> log.contains(nextRestartLine(at))), expected + " in " + log);

        // No times, no interval and an unknown method: each produces its own warning.
        reload("auto-restart.times", List.of(), "auto-restart.interval-hours", 0, "auto-restart.method", "reboot");
        assertTrue(log.contains(
                "WARNING [ClearLag] auto-restart.method must be STOP, RESTART or COMMAND - using STOP."));
        assertTrue(log.contains(
                "WARNING [ClearLag] auto-restart is enabled but neither 'times' nor 'interval-hours' is set."));
    }

    /** Starts with a restart due about 3.6 s after the start, by the method. */
    private void startRestartingSoon(String method, Object... overrides) throws Exception {
        Object[] keys = {"auto-updater.enabled", false, "auto-restart.enabled", true, "auto-restart.interval-hours",
                0.001, "auto-restart.min-uptime-minutes", 0, "auto-restart.shutdown-delay-ticks", 5,
                "auto-restart.method", method};
        // Defaults first, then the caller's pairs, joined into one array for start.
        Object[] all = new Object[keys.length + overrides.length];
        System.arraycopy(keys, 0, all, 0, keys.length);
        System.arraycopy(overrides, 0, all, keys.length, overrides.length);
        start(all);
    }

    private void waitUntilRestart() {
        // At most 300 ticks; the log line ends the wait for COMMAND, where the server keeps
        // running.
        for (int i = 0; i < 300 && server.isRunning() && !log.contains(
                "INFO [ClearLag] Restarting the server now (method COMMAND)."); i++) {
            waitTicks(1);
        }
        // Ten more ticks cover the 5-tick shutdown delay and let the last messages arrive.
        waitTicks(10);
    }

    private void reload(Object... overrides) throws Exception {
        editConfig(overrides);
        log.clear();
        console("cl reload");
    }

    private void assertNextRestart(String at) {
        assertTrue(log.contains(nextRestartLine(at)), at + " in " + log);
    }

    /**
     * Every expected schedule line names STOP, the method the schedule test leaves in place.
     */
    private static String nextRestartLine(String at) {
        return "INFO [ClearLag] Auto-Restart enabled. Next restart: " + at + " (method STOP).";
    }
}
