/*
 * Drops item stacks in the overworld along x at y 64 and waits for merges. items() summarises what
 * lies there as sorted text. The first test shows a merged stack whose true size is kept in its
 * name, and pickups that take part of it. The second test shows filling to the normal stack size,
 * keeping other materials apart, and leaving death drops unmerged.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** Item merge on item spawn, and pickup of merged stacks. */
class ItemMergeTest extends StandInTest {
    /**
     * Prefix shared by the merge config keys.
     */
    private static final String MERGE = "optimizations.item-merge-optimization.";

    @Test
    void spawnedItemsMergeAndAPickupLeavesTheRest() throws Exception {
        // With the stack limit option on, a merge may pass 64.
        start(MERGE + "enabled", true, MERGE + "max-stack-limit.enabled", true);
        player("Alex", false);
        drop(Material.STONE, 50, 2);
        drop(Material.STONE, 60, 3);
        // 50 + 60 = 110 is kept in the name while the stack itself holds 1.
        assertTrue(waitFor(10, () -> items().equals(List.of("STONE x1 Stone x110"))), items().toString());

        waitTicks(10);
        // Only one item entity remains, so the first is the merged one.
        Item merged = sync(() -> server.getWorld("world").getEntitiesByClass(Item.class).iterator().next());
        // Taking 32 of 110 leaves 78.
        assertConsole("pickup Alex " + merged.getUniqueId() + " 32", "Alex picked up 32 STONE, 78 left");
        assertTrue(waitFor(5, () -> items().equals(List.of("STONE x1 Stone x78"))), items().toString());
        // Without an amount the pickup takes everything, 78.
        assertConsole("pickup Alex " + merged.getUniqueId(), "Alex picked up 78 STONE, 0 left");
        assertEquals(List.of(), items());
    }

    @Test
    void mergeFillsUpToTheStackSizeAndSkipsOtherItemsAndDeathDrops() throws Exception {
        // Only plain merging is on, so stacks fill to the normal stack size.
        start(MERGE + "enabled", true);
        player("Bob", false);
        drop(Material.STONE, 50, 2);
        drop(Material.STONE, 30, 3);
        // Dirt is a different material and never joins the stone.
        drop(Material.DIRT, 10, 3);
        // A death drop neither takes in the diamonds lying there nor is taken in by them.
        drop(Material.DIAMOND, 2, 0);
        console("kill Bob diamond:3");
        waitTicks(5);
        // 50 + 30 = 80 fills one stack to 64 and leaves 16, while the 2 and 3 diamonds stay apart.
        assertEquals(List.of("DIAMOND x2", "DIAMOND x3", "DIRT x10", "STONE x16", "STONE x64"), items());
    }

    private Item drop(Material material, int amount, double x) {
        // Every drop is at y 64, z 0.5 in the overworld, differing only in x.
        return server.drop(material, amount, new Location(server.getWorld("world"), x, 64, 0.5));
    }

    /** The world's items as "TYPE xAMOUNT [name]", sorted. */
    private List<String> items() {
        // Sorting the strings makes the comparison independent of entity order.
        return sync(() -> server.getWorld("world").getEntitiesByClass(Item.class).stream()
                .map(i -> i.getItemStack().getType() + " x" + i.getItemStack().getAmount()
                        + (i.getCustomName() == null ? "" : " " + ChatColor.stripColor(i.getCustomName())))
                .sorted().toList());
    }
}
