package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;

/** Every %clearlag_...% placeholder answers its value from the running plug-in; without PlaceholderAPI, a warning. */
class PlaceholderApiTest extends StandInTest {
    private static final String ALL = "%clearlag_nextclear%|%clearlag_nextclear_seconds%|%clearlag_autoclear_enabled%"
            + "|%clearlag_autoclear_interval%|%clearlag_entity_total%|%clearlag_entity_world_world%"
            + "|%clearlag_entities_in_world_world_nether%|%clearlag_dropped_items_total%|%clearlag_mobs_total%"
            + "|%clearlag_loaded_chunks%|%clearlag_chunkunload_threshold%|%clearlag_lastunload_chunks%"
            + "|%clearlag_stats%|%clearlag_lastclear_items%|%clearlag_lastclear_entities%|%clearlag_lastclear_total%"
            + "|%clearlag_unknown%";

    @Test
    void placeholdersAnswerFromThePlugin() throws Exception {
        with.add("PlaceholderAPI");
        // No mob AI optimisation: it would remove the zombie in the nether, where no player is.
        start("auto-clear.interval-seconds", 600, "auto-unload.entity-threshold", 123,
                "optimizations.ai-optimization.enabled", false);
        player("Alex", true);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 3);
        server.spawn(EntityType.ZOMBIE, new Location(server.getWorld("world_nether"), 5, 64, 5), 1, SpawnReason.NATURAL);
        server.drop(Material.STONE, 4, new Location(server.getWorld("world"), 3, 64, 3));

        // The world counts are cached by a task every 40 ticks: 3 zombies, the item and Alex in world, a zombie in the nether.
        assertTrue(waitUntil(() -> parse("%clearlag_entity_total%").equals("6"), 60));
        String[] values = parse(ALL).split("\\|");
        int seconds = Integer.parseInt(values[1]);
        assertTrue(seconds > 590 && seconds <= 600, values[1]);
        assertEquals((seconds / 60) + "m " + (seconds % 60) + "s", values[0]);
        assertEquals(List.of("Active", "600", "6", "5", "1", "1", "4", "75", "123", "0", "No data", "0", "0", "0",
                "%clearlag_unknown%"), List.of(values).subList(2, values.length));
        assertTrue(parse("%clearlag_ram%").matches("\\d+ MB / \\d+ MB"));

        console("cl clear all");
        assertTrue(waitUntil(() -> parse("%clearlag_entity_total%").equals("1"), 60));
        assertEquals("8 Entities have been removed|4|4|8|0|0",
                parse("%clearlag_stats%|%clearlag_lastclear_items%|%clearlag_lastclear_entities%"
                        + "|%clearlag_lastclear_total%|%clearlag_dropped_items_total%|%clearlag_mobs_total%"));
    }

    @Test
    void warnsWithoutPlaceholderApi() throws Exception {
        start();
        assertTrue(log.contains("WARNING [ClearLag] PlaceholderAPI not found! ClearLag placeholders will not work."));
    }

    /** `papi parse Alex <text>` on the console. */
    private String parse(String text) {
        return console("papi parse Alex " + text).get(0);
    }
}
