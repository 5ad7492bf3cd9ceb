package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl bossbar shows the player a performance boss bar kept up to date, and hides it again. */
class BossBarCommandTest extends StandInTest {

    @Test
    void bossbarShowsRefreshesAndHides() throws Exception {
        start("bossbar-performance-meter.enabled", true, "bossbar-performance-meter.refresh-interval-ticks", 2);
        StandInPlayer alex = player("Alex", false, "clearlag.bossbar");
        waitTicks(2); // the bar's first refresh, on the first tick
        console("as Alex cl bossbar");
        assertTrue(alex.messages().get(0).matches("\\[bossbar\\] TPS: [\\d.]+ \\| RAM: \\d+MB/\\d+MB \\d+% \\w+ SOLID"),
                alex.messages().toString());
        assertEquals("[ClearLag] Performance boss bar shown.", alex.messages().get(1));

        // Slow ticks: the bar's title follows the changing TPS.
        server.setLag(100);
        assertTrue(waitUntil(() -> alex.messages().stream().filter(line -> line.startsWith("[bossbar] TPS: "))
                .distinct().count() >= 3, 100), alex.messages().toString());
        server.setLag(0);
        List<String> hidden = as(alex, "cl bossbar");
        assertTrue(hidden.get(0).startsWith("[bossbar removed] TPS: "), hidden.toString());
        assertEquals("[ClearLag] Performance boss bar hidden.", hidden.get(1));
        assertEquals(List.of("[ClearLag] Only players can use this command."), console("cl bossbar"));

        // Switched off by a reload: no bar any more.
        editConfig("bossbar-performance-meter.enabled", false);
        console("cl reload");
        assertEquals(List.of("BossBar is disabled in config."), as(alex, "cl bossbar"));

        // Switched on again, with an unknown color and style, which fall back to their defaults; a disabled
        // plug-in leaves no bar behind.
        editConfig("bossbar-performance-meter.enabled", true, "bossbar-performance-meter.color", "SILVER",
                "bossbar-performance-meter.style", "DOTTED");
        assertEquals(List.of("[ClearLag] Configuration reloaded."), console("cl reload"));
        List<String> shown = as(alex, "cl bossbar");
        assertTrue(shown.get(0).endsWith(" SOLID"), shown.toString());
        assertEquals("[ClearLag] Performance boss bar shown.", shown.get(1));
        sync(() -> {
            server.getPluginManager().disable((JavaPlugin) server.getPluginManager().getPlugin("ClearLag"));
            return null;
        });
        assertTrue(alex.messages().get(alex.messages().size() - 1).startsWith("[bossbar removed] "),
                alex.messages().toString());
    }

    /** What the player receives for the command, within one tick. */
    private List<String> as(StandInPlayer player, String command) {
        return sync(() -> {
            player.messages().clear();
            console("as " + player.getName() + " " + command);
            return List.copyOf(player.messages());
        });
    }
}
