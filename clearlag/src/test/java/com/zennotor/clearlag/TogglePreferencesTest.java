/*
 * Checks that each player's togglemessages, togglesound and togglemessage choices are saved and
 * back after a restart, and that the console is refused all three.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Togglemessages, togglesound and togglemessage keep each player's choice across restarts (playerdata.yml). */
class TogglePreferencesTest extends StandInTest {

    @Test
    void togglesAreKeptAcrossRestart() throws Exception {
        start();
        StandInPlayer alex = player("Alex", true);
        // togglemessage is run twice to show that it steps through display modes: TITLE first,
        // then ACTIONBAR.
        for (String toggle : List.of("togglemessages", "togglesound", "togglemessage", "togglemessage")) {
            console("as Alex cl " + toggle);
        }
        assertEquals(List.of("[ClearLag] Auto-clear messages disabled.", "[ClearLag] Auto-clear sounds disabled.",
                "[ClearLag] Auto-clear messages now appear in: TITLE",
                "[ClearLag] Auto-clear messages now appear in: ACTIONBAR"), alex.messages());
        for (String toggle : List.of("togglemessages", "togglesound", "togglemessage")) {
            assertEquals(List.of("[ClearLag] Only players can use this command."), console("cl " + toggle));
        }

        restart();
        alex = player("Alex", true);
        for (String toggle : List.of("togglemessages", "togglesound", "togglemessage")) {
            console("as Alex cl " + toggle);
        }
        // The same toggles now flip back from the saved state: messages and sounds enable, and the
        // display mode moves on from ACTIONBAR to CHAT.
        assertEquals(List.of("[ClearLag] Auto-clear messages enabled.", "[ClearLag] Auto-clear sounds enabled.",
                "[ClearLag] Auto-clear messages now appear in: CHAT"), alex.messages());
    }
}
