// Stand-in for the Bukkit API type org.bukkit.enchantments.Enchantment: an enchantment, known by its key.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public class Enchantment {
    public static final Enchantment SHARPNESS = new Enchantment(new NamespacedKey("minecraft", "sharpness"));
    public static final Enchantment UNBREAKING = new Enchantment(new NamespacedKey("minecraft", "unbreaking"));

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
