// Stand-in for the Bukkit API type org.bukkit.event.inventory.InventoryType: the kinds of inventory.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, DISPENSER, DROPPER, FURNACE, BLAST_FURNACE, SMOKER, BREWING, HOPPER, BARREL, SHULKER_BOX,
    ENDER_CHEST, PLAYER, CRAFTING, WORKBENCH, ANVIL, CRAFTER
}
