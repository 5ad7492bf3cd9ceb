// Stand-in for the Bukkit API type org.bukkit.entity.Item: a dropped item stack; only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    int getPickupDelay();

    /** Paper. */
    boolean isUnlimitedLifetime();
}
