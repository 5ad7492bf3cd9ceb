/*
 * Checks that stacked zombies and merged item stacks keep their counts when their chunk unloads
 * and loads, and after a full restart. The stack names (such as "Zombie x5") and the "Would
 * remove" line of a clear preview both show the counts, and each check reads them through names()
 * and preview(). Items are dropped in chunks 2,2 and 5,5. Chunk 5,5 is loaded again only by hand
 * after the restart, so each chunk's stacks can be checked on their own.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Mob stacks and merged item stacks keep their sizes across chunk unload/load and a restart. */
class StackPersistenceTest extends StandInTest {
    /**
     * Auto-clear, AI optimisation and the updater are switched off so nothing removes or changes
     * entities during the test. Stacking runs every 20 ticks, well inside the 60-tick wait below.
     */
    private static final Object[] CONFIG = {"auto-updater.enabled", false, "auto-clear.enabled", false,
        "optimizations.ai-optimization.enabled", false, "optimizations.mob-stacking.enabled", true,
        "optimizations.mob-stacking.stack-interval-ticks", 20, "optimizations.item-merge-optimization.enabled", true,
        "optimizations.item-merge-optimization.max-stack-limit.enabled", true};

    /**
     * Only entities with a custom name count, that is the stacks. Colour codes are stripped and
     * the names sorted, so the result can be compared with a fixed list.
     */
    private List<String> names() {
        return server.getWorld("world").getEntities().stream().map(Entity::getCustomName).filter(n -> n != null)
                .map(ChatColor::stripColor).sorted().toList();
    }

    /**
     * orElseThrow makes the test fail when the preview prints no "Would remove" line.
     */
    private String preview() {
        return console("cl clear all --preview").stream().filter(l -> l.startsWith("Would remove")).findFirst()
                .orElseThrow();
    }

    /**
     * Three drops of 64 should merge into one stack of 192.
     */
    private void drop(Material material, double x, double z) {
        for (int i = 0; i < 3; i++) {
            server.drop(material, 64, new Location(server.getWorld("world"), x, 64, z));
        }
    }

    @Test
    void stacksKeepTheirSizesAcrossChunkUnloadAndRestart() throws Exception {
        start(CONFIG);
        spawn(EntityType.ZOMBIE, 40, 64, 40, 5);
        drop(Material.STONE, 41, 41);
        // Chunk 5,5 is not loaded when the server starts again.
        drop(Material.DIRT, 85, 85);
        List<String> all = List.of("Dirt x192", "Stone x192", "Zombie x5");
        assertTrue(waitUntil(() -> names().equals(all), 60), names().toString());
        assertEquals(3, server.getWorld("world").getEntities().size());
        // 389 is 192 stone, plus 192 dirt, plus 5 zombies, spread over the three stacked entities.
        String stacks = "Would remove 389 (384 items, 5 entities) from 3 matches";
        assertTrue(preview().startsWith(stacks));

        // Chunk 2,2 holds both the zombie stack (block 40) and the stone stack (block 41), so only
        // the dirt in chunk 5,5 is left.
        console("chunk unload world 2 2");
        assertEquals(List.of("Dirt x192"), names());
        console("chunk load world 2 2");
        assertTrue(preview().startsWith(stacks));

        restart();
        // Right after the restart, chunk 5,5 is not loaded yet, so only the stone and zombie
        // stacks must come back.
        assertTrue(waitUntil(() -> names().equals(List.of("Stone x192", "Zombie x5")), 40), names().toString());
        console("chunk load world 5 5");
        assertEquals(all, names());
        assertTrue(preview().startsWith(stacks));
    }
}
