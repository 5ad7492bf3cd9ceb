// Stand-in for the Bukkit API type org.bukkit.event.entity.ItemSpawnEvent: a dropped item about to appear.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemSpawnEvent extends EntitySpawnEvent {
    public ItemSpawnEvent(Item item) {
        super(item);
    }

    @Override
    public Item getEntity() {
        return (Item) super.getEntity();
    }
}
