// Stand-in for the Bukkit API type org.bukkit.event.inventory.PrepareAnvilEvent: an anvil working out its result item.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Extends Event directly, unlike Bukkit, where PrepareAnvilEvent is an InventoryEvent and also
 * offers getInventory.
 */
public class PrepareAnvilEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final InventoryView view;
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView view, ItemStack result) {
        this.view = view;
        this.result = result;
    }

    public InventoryView getView() {
        return view;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
