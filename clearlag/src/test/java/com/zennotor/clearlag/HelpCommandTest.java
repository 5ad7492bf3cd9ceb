/*
 * Sends a bare cl as an op and as a player without permissions. It rebuilds the expected lines
 * from the messages.yml the plug-in wrote, after removing colour codes. The op should get the help
 * header and lines, and the other player a single refusal.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** A bare /cl gives an op the help text and refuses a player without permission. */
class HelpCommandTest extends StandInTest {

    @Test
    void helpForOpRefusalWithoutPermission() throws Exception {
        start();
        StandInPlayer alex = player("Alex", true);
        StandInPlayer steve = player("Steve", false);
        console("as Alex cl");
        console("as Steve cl");

        // Expectations come from the written messages.yml, so the test follows edits to that file.
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File(dataFolder(), "messages.yml"));
        // The header comes first, followed by each help line in file order.
        List<String> help = new ArrayList<>(List.of(plain(messages.getString("commands.help-header"))));
        messages.getStringList("commands.help-lines").forEach(line -> help.add(plain(line)));
        assertEquals(help, alex.messages());
        // The refusal is the prefix, a space, then the no-permission text.
        assertEquals(List.of(plain(messages.getString("prefix")) + " " + plain(messages.getString("errors.no-permission"))),
                steve.messages());
    }

    private static String plain(String text) {
        // Converts & codes to colour codes first so stripColor can remove them; "&aHi" becomes
        // "Hi".
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', text));
    }
}
