// Stand-in for the Bukkit API type org.bukkit.block.Container: a block state that holds an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container extends BlockState {
    Inventory getInventory();
}
