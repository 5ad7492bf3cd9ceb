// Stand-in for the Bukkit API type org.bukkit.inventory.Inventory: only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    InventoryType getType();

    ItemStack[] getContents();

    Location getLocation();
}
