/*
 * Reads the countdown to the next auto-clear through the command and through ClearLagAPI. It
 * checks the value right after a start, after a reload that shortens the interval, and after
 * auto-clear is disabled.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl nextclear tells the time to the next auto-clear. */
class NextClearCommandTest extends StandInTest {

    @Test
    void nextclearTellsTheTimeLeft() throws Exception {
        start("auto-clear.interval-seconds", 600);
        StandInPlayer alex = player("Alex", true);
        // 30 ticks is 1.5 seconds, so a 600-second countdown reads about 9m 58s.
        waitTicks(30);
        String line = console("cl nextclear").get(0);
        // The pattern accepts any second from 50 to 59, which absorbs tick timing.
        assertTrue(line.matches("\\[ClearLag\\] Next auto-clear in 9m 5\\ds\\."), line);
        console("as Alex cl nextclear");
        assertTrue(alex.messages().get(0).matches("\\[ClearLag\\] Next auto-clear in 9m 5\\ds\\."),
                alex.messages().toString());
    }

    @Test
    void afterReloadTheCountdownAndTheApiAgreeAndOffIsSaid() throws Exception {
        start("auto-clear.interval-seconds", 600);
        // Lets the 600-second countdown run for a while, so that after the reload a reading of 2m
        // 0s can only come from a restarted countdown.
        waitTicks(50);
        editConfig("auto-clear.interval-seconds", 120);
        // One tick, so that no second of the new countdown passes in between.
        assertEquals(List.of("[ClearLag] Next auto-clear in 2m 0s."), sync(() -> {
            console("cl reload");
            return console("cl nextclear");
        }));
        // The API agrees with the command within one second.
        assertEquals(120, ClearLagAPI.getInstance().getSecondsUntilNextClear(), 1);

        editConfig("auto-clear.enabled", false);
        console("cl reload");
        assertEquals(List.of("[ClearLag] Auto-clear is disabled."), console("cl nextclear"));
        // -1 is the API's answer while auto-clear is disabled.
        assertEquals(-1, ClearLagAPI.getInstance().getSecondsUntilNextClear());
    }
}
