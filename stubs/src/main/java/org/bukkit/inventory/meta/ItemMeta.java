// Stand-in for the Bukkit API type org.bukkit.inventory.meta.ItemMeta: only the members this plug-in calls; the
// server implements it.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    PersistentDataContainer getPersistentDataContainer();

    /** A copy, as ItemStack hands out and takes in copies of its meta. */
    ItemMeta clone();
}
