package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** /cl reload re-reads config.yml and restarts or stops the auto-clear as it now says. */
class ReloadCommandTest extends StandInTest {

    @Test
    void reloadRestartsAndStopsTheAutoClear() throws Exception {
        start();
        server.drop(Material.STONE, 5, at("world", 0, 64, 0));
        StandInPlayer alex = player("Alex", true);

        editConfig("auto-clear.interval-seconds", 1);
        console("as Alex cl reload");
        assertTrue(alex.messages().contains("[ClearLag] Configuration reloaded."), alex.messages().toString());
        // The 300 s cycle is replaced by a 1 s one.
        assertTrue(waitUntil(() -> left().isEmpty(), 100), left().toString());

        editConfig("auto-clear.enabled", false);
        assertEquals(List.of("[ClearLag] Configuration reloaded."), console("cl reload"));
        server.drop(Material.STONE, 5, at("world", 0, 64, 0));
        waitTicks(60);
        assertEquals(List.of("ITEM(STONE)"), left());
    }
}
