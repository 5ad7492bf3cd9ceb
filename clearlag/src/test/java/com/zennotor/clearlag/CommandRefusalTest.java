/*
 * Runs every permission-guarded subcommand as a player with no permissions and checks that each
 * one is refused. It also checks that the world is unchanged afterwards. A second step shows that
 * togglesound reports its disabled feature before any permission check.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** A player without the permission is refused and nothing happens. */
class CommandRefusalTest extends StandInTest {

    @Test
    void playerWithoutPermissionIsRefused() throws Exception {
        // The boss-bar meter is enabled, so the bossbar command is among those refused.
        start("optimizations.ai-optimization.enabled", false, "bossbar-performance-meter.enabled", true);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 1);
        StandInPlayer steve = player("Steve", false);
        List<String> commands = List.of("clear all", "clear all --preview", "killmobs all", "reload", "nextclear",
                "topworld", "cpu", "ram", "specs", "togglesound", "togglemessage", "bossbar");
        for (String command : commands) {
            // Each command runs as Steve, so every reply collects in his messages.
            console("as Steve cl " + command);
        }
        // Exactly one refusal arrives per command, 12 in all, with no other text.
        assertEquals(Collections.nCopies(commands.size(), "[ClearLag] You do not have permission to do that."),
                steve.messages());
        // The lone zombie remains, so neither clear nor killmobs acted.
        assertEquals(List.of("ZOMBIE"), left());

        // The sound switch is checked first: with countdown sounds off, anyone learns that.
        editConfig("sounds.countdown-enabled", false);
        console("cl reload");
        // Clears the earlier refusals so only the togglesound reply is compared.
        steve.messages().clear();
        console("as Steve cl togglesound");
        assertEquals(List.of("[ClearLag] The countdown sounds feature is disabled in config.yml."), steve.messages());
    }
}
