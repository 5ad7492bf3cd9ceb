/*
 * Checks two things. First, tab completion of /cl lists only the sub-commands a sender may use, in
 * a fixed order, and completes their arguments: worlds, switches, and a player's own chunk
 * coordinates. Second, the command-blocking settings cancel and hide the version, plugins and
 * blacklisted commands for ordinary players. Any form of the name is blocked, whether upper case,
 * namespaced or with a leading slash, while the bypass permission and ops keep them all.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Tab completion of /cl filtered by permission; command hiding and blocking with its bypass. */
class TabCompleteCommandBlockingTest extends StandInTest {

    /**
     * The order in which completion is expected to offer the sub-commands. The checks below
     * compare whole lists, so order matters.
     */
    private static final List<String> ALL = List.of("clear", "info", "killmobs", "reload", "nextclear", "topworld",
            "cpu", "ram", "specs", "togglemessages", "togglesound", "togglemessage", "chunkfinder", "unloadchunk",
            "nuke", "bossbar", "snapshot", "profile", "validate", "timerules", "worldprofiles", "history");

    @Test
    void tabCompletionFilteredByPermission() throws Exception {
        start("hide-all-commands", true);
        StandInPlayer alex = player("Alex", true);
        // Sam stands at x 40, z -20, which is chunk 2, -2 (40 >> 4 = 2 and -20 >> 4 = -2). These
        // are the coordinates completion offers him.
        StandInPlayer sam = server.addPlayer("Sam", false, List.of("clearlag.snapshot", "clearlag.togglesound"),
                new Location(server.getWorld("world"), 40, 64, -20));
        assertEquals(ALL, tab(alex, "cl "));
        assertEquals(ALL, server.tabComplete(server.getConsoleSender(), "cl "));
        // Without their permission: bossbar, validate, timerules, worldprofiles, history, and (hide-all-commands)
        // togglemessage; togglemessages is everyone's by default.
        List<String> forSam = new ArrayList<>(ALL);
        forSam.removeAll(List.of("bossbar", "validate", "timerules", "worldprofiles", "history", "togglemessage"));
        assertEquals(forSam, tab(sam, "cl "));
        // Matching ignores case. togglemessage and timerules also start with "t" but are filtered
        // out for Sam.
        assertEquals(List.of("topworld", "togglemessages", "togglesound"), tab(sam, "cl T"));

        assertEquals(List.of("items", "entity", "all"), tab(sam, "cl clear "));
        assertEquals(List.of("--preview"), tab(sam, "cl clear all "));
        assertEquals(List.of("status", "on", "off", "eventon", "eventoff"), tab(sam, "cl timerules "));
        assertEquals(List.of("world_nether", "world_the_end"), tab(sam, "cl worldprofiles world world_"));
        assertEquals(List.of("on", "off", "status"), tab(sam, "cl worldprofiles world world "));
        assertEquals(List.of("world_nether"), tab(sam, "cl unloadchunk world_n"));
        // A player is offered its own chunk; the console nothing.
        assertEquals(List.of("2"), tab(sam, "cl unloadchunk world "));
        assertEquals(List.of("-2"), tab(sam, "cl unloadchunk world 2 "));
        // The console has no position, so no chunk coordinate is offered.
        assertEquals(List.of(), server.tabComplete(server.getConsoleSender(), "cl unloadchunk world "));
    }

    @Test
    void commandsBlockedAndHiddenUnlessBypassed() throws Exception {
        // The blacklist mixes a leading slash and capitals on purpose, to show that entries still
        // match "HELP" and "help".
        start("command-blocking.block-version-command", true,
                "command-blocking.block-plugins-command", true,
                "command-blocking.blacklisted-commands", List.of("/Help", "me", "cl"));
        StandInPlayer steve = player("Steve", false);
        StandInPlayer bob = player("Bob", false, "clearlag.bypass.commandblock");
        StandInPlayer alex = player("Alex", true);

        // For Steve, cl, version, plugins and their aliases and namespaced forms are removed from
        // the command list. Only clearlag and clearlag:clearlag stay, since only the "cl" alias is
        // blacklisted.
        assertEquals(List.of("clearlag", "clearlag:clearlag"), steve.commands());
        for (StandInPlayer unblocked : List.of(bob, alex)) {
            assertTrue(unblocked.commands().containsAll(List.of("cl", "clearlag:cl", "version", "ver", "plugins", "pl",
                    "bukkit:version", "bukkit:ver", "bukkit:plugins", "bukkit:pl")), unblocked.commands().toString());
        }

        for (String line : List.of("version", "bukkit:ver", "PL", "bukkit:plugins", "HELP", "me waves",
                "minecraft:me waves", "cl info", "clearlag:cl info")) {
            server.playerCommand(steve, line);
            // Each blocked form is only logged with "(cancelled)" and never reaches its command.
            assertTrue(log.contains("INFO Steve issued server command: /" + line + " (cancelled)"), line + " " + log);
        }
        // /clearlag is not blocked, so it reaches the plug-in, which then refuses Steve for lack
        // of permission.
        server.playerCommand(steve, "clearlag info");
        assertTrue(log.contains("INFO Steve issued server command: /clearlag info"), log.toString());
        assertEquals(List.of("[ClearLag] You do not have permission to do that."), steve.messages());

        // Bob passes only through clearlag.bypass.commandblock, and Alex as an op.
        server.playerCommand(bob, "version");
        server.playerCommand(alex, "cl info");
        assertTrue(bob.messages().get(0).startsWith("This server is running "), bob.messages().toString());
        assertEquals("--- ClearLag Info ---", alex.messages().get(0));
    }

    private List<String> tab(StandInPlayer player, String line) {
        return server.tabComplete(player.player(), line);
    }
}
