/*
 * Registers a listener under the plug-in named Keeper that empties EntityRemoveEvent's entity list
 * when its first entity is a diamond item. It then drops a diamond and two dirt items at one spot
 * and runs /cl clear items. The clear must report 2 removals and leave only the diamond in the
 * world.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import me.minebuilders.clearlag.events.EntityRemoveEvent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Another plug-in's listener that empties EntityRemoveEvent.getEntityList() stops a removal. */
class RemoveEventVetoTest extends StandInTest {

    @Test
    void anEmptiedListKeepsTheEntity() throws Exception {
        with.add("Keeper");
        start();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onRemove(EntityRemoveEvent event) {
                // Only index 0 is checked, so a list is vetoed when the diamond heads it; the dirt
                // is still removed.
                if (event.getEntityList().get(0) instanceof Item item
                        && item.getItemStack().getType() == Material.DIAMOND) {
                    event.getEntityList().clear();
                }
            }
        }, server.getPluginManager().getPlugin("Keeper"));
        // The 0.5 offsets put the drops at the centre of the block.
        Location at = new Location(server.getWorld("world"), 0.5, 64, 0.5);
        server.drop(Material.DIAMOND, 1, at);
        server.drop(Material.DIRT, 2, at);
        assertConsole("cl clear items", "[ClearLag] Removed 2 entities (items).");
        assertEquals(List.of(Material.DIAMOND), sync(() -> server.getWorld("world").getEntitiesByClass(Item.class)
                .stream().map(i -> i.getItemStack().getType()).toList()));
    }
}
