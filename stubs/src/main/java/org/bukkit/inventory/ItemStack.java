// Stand-in for the Bukkit API type org.bukkit.inventory.ItemStack: a stack of one material with optional meta.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta, or null when the stack has none (the server sets meta through setItemMeta). */
    public ItemMeta getItemMeta() {
        // Bukkit instead makes a fresh meta from the item factory when none is set, returning null
        // only for air; this stub gives null.
        return meta == null ? null : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // Always true here; Bukkit returns false when the meta does not apply to the material.
        return true;
    }

    /** Same material and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        return stack == this || (type == stack.type && Objects.equals(meta, stack.meta));
    }

    /** The stack as plain values, as BukkitObjectOutputStream writes it. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", type.name());
        // Bukkit writes the amount only when it is not 1 and adds a data version; this stub always
        // writes the amount.
        out.put("amount", amount);
        if (meta != null) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (meta.hasDisplayName()) {
                m.put("display-name", meta.getDisplayName());
            }
            if (meta.hasLore()) {
                m.put("lore", new ArrayList<>(meta.getLore()));
            }
            Map<String, Integer> enchants = new LinkedHashMap<>();
            meta.getEnchants().forEach((e, level) -> enchants.put(e.getKey().toString(), level));
            if (!enchants.isEmpty()) {
                m.put("enchants", enchants);
            }
            if (meta instanceof BookMeta book && book.hasPages()) {
                m.put("pages", new ArrayList<>(book.getPages()));
            }
            if (meta instanceof BlockStateMeta bsm && bsm.hasBlockState()) {
                BlockState state = bsm.getBlockState();
                if (state instanceof Container container) {
                    List<Object> contents = new ArrayList<>();
                    for (ItemStack content : container.getInventory().getContents()) {
                        contents.add(content == null ? null : content.serialize());
                    }
                    m.put("contents", contents);
                }
            }
            out.put("meta", m);
        }
        return out;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
