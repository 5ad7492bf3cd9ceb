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

/** Job 29: piston, redstone, hopper, farm height, fire/lava, liquid flow and portal limits; death item protection. */
class BlockLimitersTest extends StandInTest {

    @Test
    void pistonRedstoneHopperAndFarmLimits() throws Exception {
        start("piston-limiter.enabled", true, "piston-limiter.chunk-limit", 3,
                "optimizations.redstone.max-updates-per-tick-per-chunk", 3);
        StandInPlayer alex = server.addPlayer("Alex", false, List.of(), new Location(server.getWorld("world"), 501, 64,
                501));
        console("setblock world 500 64 500 piston");
        assertEquals(List.of("At world 500 64 500: piston extended 3 of 5 time(s)"), console("piston world 500 64 500 5"));
        assertEquals(List.of("Too much piston activity: pistons in this chunk are blocked for 10 seconds."),
                alex.messages());
        // Updates 4 and 5 in the same tick keep the old current.
        assertEquals(List.of("Redstone at world 600 64 600: 5 update(s), 2 held at the old current; current now 15"),
                console("redstone world 600 64 600 15 5"));

        console("setblock world 700 64 700 hopper");
        assertEquals(List.of("At world 700 64 700: hopper moved an item 1 of 2 time(s)"), console("hopper world 700 64 700 2"));
        waitTicks(12);
        assertEquals(List.of("At world 700 64 700: hopper moved an item 1 of 1 time(s)"), console("hopper world 700 64 700"));

        // The default height limit is 3: a fourth block of a column does not grow, a third does.
        console("setblock world 800 64 800 800 66 800 sugar_cane");
        assertEquals(List.of("The growth was cancelled"), console("grow world 800 67 800 sugar_cane"));
        console("setblock world 810 64 810 810 65 810 cactus");
        assertEquals(List.of("CACTUS grew at world 810 66 810"), console("grow world 810 66 810 cactus"));
    }

    @Test
    void spreadFlowAndPortalLimits() throws Exception {
        start("fire-lava-spread-limiter.enabled", true, "fire-lava-spread-limiter.max-spread-per-tick", 2,
                "liquid-flow-limiter.enabled", true, "liquid-flow-limiter.threshold-per-second", 3,
                "liquid-flow-limiter.block-duration-seconds", 1, "portal-cooldown.enabled", true,
                "optimizations.ai-optimization.enabled", false);
        console("setblock world_nether 0 70 0 lava");
        assertEquals(List.of("Fire spread 2 of 3 time(s)"), console("spread world_nether 0 70 0 3"));
        waitTicks(1);
        assertEquals(List.of("Liquid flowed 2 of 3 time(s)"), console("flow world_nether 0 70 0 3"));

        // The check task blocks a world with more flows than the threshold in its one-second window.
        console("setblock world 0 80 0 water");
        assertEquals(List.of("Liquid flowed 3 of 3 time(s)"), console("flow world 0 80 0 3"));
        waitTicks(21);
        assertEquals(List.of("Liquid flowed 1 of 1 time(s)"), console("flow world 0 80 0"));
        assertEquals(List.of("Liquid flowed 4 of 4 time(s)"), console("flow world 0 80 0 4"));
        waitTicks(21);
        assertEquals(List.of("Liquid flowed 0 of 1 time(s)"), console("flow world 0 80 0"));
        waitTicks(25);
        assertEquals(List.of("Liquid flowed 1 of 1 time(s)"), console("flow world 0 80 0"));

        // Mobs have a portal cooldown by default, players not.
        player("Alex", false);
        assertEquals(List.of("Alex went through a portal to world_nether"), console("portal Alex"));
        assertEquals(List.of("Alex went through a portal to world"), console("portal Alex"));
        String zombie = spawn(EntityType.ZOMBIE, 8, 64, 8, 1).get(0).getUniqueId().toString();
        assertEquals(List.of("Zombie went through a portal to world_nether"), console("portal " + zombie));
        assertEquals(List.of("The portal use of Zombie was cancelled"), console("portal " + zombie));
    }

    @Test
    void deathDropsFallLaterAndOutlastAClear() throws Exception {
        start();
        player("Bob", false);
        assertEquals(List.of("Bob died; 0 of 1 drop(s) fell"), console("kill Bob diamond:3"));
        server.drop(Material.DIRT, 5, new Location(server.getWorld("world"), 40, 64, 40));
        assertTrue(waitFor(10, () -> items().stream().anyMatch(i -> i.getItemStack().getType() == Material.DIAMOND)));
        console("cl clear all");
        assertEquals(List.of("DIAMOND x3"), sync(() -> items().stream()
                .map(i -> i.getItemStack().getType() + " x" + i.getItemStack().getAmount()).toList()));
    }

    private List<Item> items() {
        return List.copyOf(server.getWorld("world").getEntitiesByClass(Item.class));
    }
}
