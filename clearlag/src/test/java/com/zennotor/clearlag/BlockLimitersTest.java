/*
 * Exercises the block and world limiters through console commands that simulate pistons, redstone,
 * hoppers, crop growth, fire and lava spread, liquid flow, portals and deaths. assertConsole
 * compares the reply with the expected outcome line, which gives how many of the attempted actions
 * the limiter let through. Time-based limits are checked by waiting a set number of ticks between
 * commands.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Piston, redstone, hopper, farm height, fire/lava, liquid flow and portal limits; death item protection. */
class BlockLimitersTest extends StandInTest {

    @Test
    void pistonRedstoneHopperAndFarmLimits() throws Exception {
        // At most 3 piston extensions per chunk, and at most 3 redstone updates per tick in a
        // chunk.
        start("piston-limiter.enabled", true, "piston-limiter.chunk-limit", 3,
                "optimizations.redstone.max-updates-per-tick-per-chunk", 3);
        // Alex at 501, 501 is in the same chunk as the piston at 500, 500 (both divide by 16 to
        // 31), so Alex gets the warning.
        StandInPlayer alex = server.addPlayer("Alex", false, List.of(), new Location(server.getWorld("world"), 501, 64,
                501));
        console("setblock world 500 64 500 piston");
        // Five extensions are tried; the first three pass.
        assertConsole("piston world 500 64 500 5", "At world 500 64 500: piston extended 3 of 5 time(s)");
        assertEquals(List.of("Too much piston activity: pistons in this chunk are blocked for 10 seconds."),
                alex.messages());
        // Updates 4 and 5 in the same tick keep the old current.
        assertConsole("redstone world 600 64 600 15 5",
                "Redstone at world 600 64 600: 5 update(s), 2 held at the old current; current now 15");

        console("setblock world 700 64 700 hopper");
        // Of two moves at once only one passes; after 12 ticks a single move passes again.
        assertConsole("hopper world 700 64 700 2", "At world 700 64 700: hopper moved an item 1 of 2 time(s)");
        waitTicks(12);
        assertConsole("hopper world 700 64 700", "At world 700 64 700: hopper moved an item 1 of 1 time(s)");

        // The default height limit is 3: a fourth block of a column does not grow, a third does.
        console("setblock world 800 64 800 800 66 800 sugar_cane");
        assertConsole("grow world 800 67 800 sugar_cane", "The growth was cancelled");
        console("setblock world 810 64 810 810 65 810 cactus");
        assertConsole("grow world 810 66 810 cactus", "CACTUS grew at world 810 66 810");
    }

    @Test
    void spreadFlowAndPortalLimits() throws Exception {
        start("fire-lava-spread-limiter.enabled", true, "fire-lava-spread-limiter.max-spread-per-tick", 2,
                "liquid-flow-limiter.enabled", true, "liquid-flow-limiter.threshold-per-second", 3,
                "liquid-flow-limiter.block-duration-seconds", 1, "portal-cooldown.enabled", true,
                "optimizations.ai-optimization.enabled", false);
        console("setblock world_nether 0 70 0 lava");
        // At most 2 spreads pass per tick, so 2 of 3.
        assertConsole("spread world_nether 0 70 0 3", "Fire spread 2 of 3 time(s)");
        waitTicks(1);
        // Lava flow in the nether is held to the same 2 per tick.
        assertConsole("flow world_nether 0 70 0 3", "Liquid flowed 2 of 3 time(s)");

        // The check task blocks a world with more flows than the threshold in its one-second window.
        console("setblock world 0 80 0 water");
        assertConsole("flow world 0 80 0 3", "Liquid flowed 3 of 3 time(s)");
        // The first window had 3 flows, not more than the threshold, so the world is not blocked.
        waitTicks(21);
        assertConsole("flow world 0 80 0", "Liquid flowed 1 of 1 time(s)");
        // All four pass at once, because only the check task blocks, and it runs later.
        assertConsole("flow world 0 80 0 4", "Liquid flowed 4 of 4 time(s)");
        waitTicks(21);
        // The check found 4 flows, more than 3, so the world is blocked for one second.
        assertConsole("flow world 0 80 0", "Liquid flowed 0 of 1 time(s)");
        waitTicks(25);
        // Twenty-five ticks exceed the 1 s block, so flowing works again.
        assertConsole("flow world 0 80 0", "Liquid flowed 1 of 1 time(s)");

        // Mobs have a portal cooldown by default, players not.
        player("Alex", false);
        assertConsole("portal Alex", "Alex went through a portal to world_nether");
        assertConsole("portal Alex", "Alex went through a portal to world");
        // A mob is addressed by its UUID in the portal command.
        String zombie = spawn(EntityType.ZOMBIE, 8, 64, 8, 1).get(0).getUniqueId().toString();
        assertConsole("portal " + zombie, "Zombie went through a portal to world_nether");
        assertConsole("portal " + zombie, "The portal use of Zombie was cancelled");
    }

    @Test
    void deathDropsFallLaterAndOutlastAClear() throws Exception {
        start();
        player("Bob", false);
        // The single stack of 3 diamonds does not drop at death but a little later.
        assertConsole("kill Bob diamond:3", "Bob died; 0 of 1 drop(s) fell");
        server.drop(Material.DIRT, 5, new Location(server.getWorld("world"), 40, 64, 40));
        assertTrue(waitFor(10, () -> items().stream().anyMatch(i -> i.getItemStack().getType() == Material.DIAMOND)));
        // The clear removes the dirt but leaves the death drop.
        console("cl clear all");
        assertEquals(List.of("DIAMOND x3"), sync(() -> items().stream()
                .map(i -> i.getItemStack().getType() + " x" + i.getItemStack().getAmount()).toList()));
    }

    private List<Item> items() {
        // A fixed copy, so the caller reads a snapshot rather than the world's collection.
        return List.copyOf(server.getWorld("world").getEntitiesByClass(Item.class));
    }
}
