// Stand-in for the Bukkit API type org.bukkit.Particle: the particles the plug-in names plus common vanilla ones.
package org.bukkit;

public enum Particle {
    FLAME, SMOKE, LARGE_SMOKE, CLOUD, EXPLOSION, EXPLOSION_EMITTER, PORTAL, HEART, HAPPY_VILLAGER,
    ANGRY_VILLAGER, CRIT, ENCHANT, WITCH, NOTE, LAVA, DRIPPING_WATER, SOUL_FIRE_FLAME, END_ROD,
    TOTEM_OF_UNDYING, POOF, FIREWORK, ENCHANTED_HIT, SPLASH, BUBBLE, DUST, ITEM, BLOCK
}
