// Stand-in for the Bukkit API type org.bukkit.inventory.InventoryView: an open inventory window.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    HumanEntity getPlayer();
}
