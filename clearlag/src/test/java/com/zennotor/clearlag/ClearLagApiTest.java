/*
 * Calls ClearLagAPI through sync, as another plug-in would, and checks each answer against a world
 * set up in the test. It covers a forced clear, its recorded counts and stats line, the mob kill
 * and the auto-clear flag.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Every ClearLagAPI call, made as another plug-in makes it, answers from the running plug-in. */
class ClearLagApiTest extends StandInTest {

    @Test
    void apiCallsAnswerFromTheRunningPlugin() throws Exception {
        // The updater and the AI sweep are off, so only the API calls change the world.
        start("auto-updater.enabled", false, "optimizations.ai-optimization.enabled", false);
        ClearLagAPI api = sync(ClearLagAPI::getInstance);
        spawn(EntityType.ZOMBIE, 10, 64, 10, 2);
        server.drop(Material.STONE, 10, new Location(server.getWorld("world"), 0, 64, 0));

        sync(() -> {
            api.forceClear();
            return null;
        });
        // The item count follows the stack's amount (10), and the entity count is the 2 zombies.
        assertEquals(10, (int) sync(api::getLastClearItemCount));
        assertEquals(2, (int) sync(api::getLastClearEntityCount));
        // The stats line sums both counts: 10 + 2 = 12.
        assertEquals("12 Entities have been removed", sync(api::getLastClearStats));
        assertTrue(server.world("world").getEntities().isEmpty());

        spawn(EntityType.SKELETON, 20, 64, 20, 3);
        // killMobs returns the number of mobs it removed, here the 3 skeletons.
        assertEquals(3, (int) sync(() -> api.killMobs("evil")));
        assertTrue(sync(api::isAutoClearEnabled));
    }
}
