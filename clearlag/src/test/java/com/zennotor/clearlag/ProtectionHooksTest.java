/*
 * Checks that /cl clear all keeps entities that other plug-ins mark as their own. The helpers
 * spawn a zombie at (5, 64, 5) and mark it in one of three ways: Bukkit metadata owned by a named
 * plug-in, a persistent-data integer under a namespaced key, or a scoreboard tag. The first test
 * loads all the hooked plug-ins and splits entities into a kept list and a removed list. The
 * second shows that protection needs the plug-in loaded and its hook setting on.
 */
package com.zennotor.clearlag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Entities marked by stacker, NPC, hologram, custom-item and mob plug-ins are kept (or counted) by a clear. */
class ProtectionHooksTest extends StandInTest {

    private Entity zombie() {
        return spawn(EntityType.ZOMBIE, 5, 64, 5, 1).get(0);
    }

    /** Metadata as the named plug-in sets it. */
    private Entity withMetadata(String plugin, String key, Object value) {
        // The metadata owner is the named plug-in's instance, so that plug-in must be in the with
        // list before start.
        Entity entity = zombie();
        entity.setMetadata(key, new FixedMetadataValue(server.getPluginManager().getPlugin(plugin), value));
        return entity;
    }

    private Entity withData(String namespace, String key, int value) {
        Entity entity = zombie();
        // The key is namespace:key and the value is stored as an INTEGER, as the hooks read it.
        entity.getPersistentDataContainer().set(new NamespacedKey(namespace, key), PersistentDataType.INTEGER, value);
        return entity;
    }

    private Entity withTag(String tag) {
        Entity entity = zombie();
        entity.addScoreboardTag(tag);
        return entity;
    }

    @Test
    void hookProtectedEntitiesSurviveAClear() throws Exception {
        with.addAll(List.of("Citizens", "FancyNpcs", "Shopkeepers", "DecentHolograms", "HolographicDisplays",
                "FancyHolograms", "MythicMobs", "EliteMobs", "ItemsAdder", "Nexo", "WildStacker", "LevelledMobs"));
        // Auto-clear and AI optimisation are off, so only the command removes entities.
        // LevelledMobs mobs are cleared only below level 10.
        start("auto-updater.enabled", false, "auto-clear.enabled", false, "optimizations.ai-optimization.enabled", false,
                "hooks.levelledmobs.only-clear-below-level", 10);
        // The level-12 mob is kept because it is not below 10, and the text display is kept
        // without any hook mark.
        List<Entity> kept = List.of(withMetadata("Citizens", "NPC", true), withTag("fancynpc_guard"),
                withData("shopkeepers", "shopkeeper_id", 1), withMetadata("DecentHolograms", "DH_HOLOGRAM", true),
                withMetadata("HolographicDisplays", "hd_hologram", true),
                withMetadata("FancyHolograms", "fancy_hologram", true), withData("mythicmobs", "type", 1),
                withMetadata("EliteMobs", "EliteEntity", true), withTag("itemsadder_furniture"), withTag("nexo_chair"),
                withData("levelledmobs", "level", 12), spawn(EntityType.TEXT_DISPLAY, 5, 64, 5, 1).get(0));
        // A level-3 mob is below 10 and goes. The WildStacker metadata value 10 is the stack size,
        // which the removal count adds.
        List<Entity> removed = List.of(zombie(), withData("levelledmobs", "level", 3),
                withMetadata("WildStacker", "WildStacker", 10));

        // The external stack counts with its size: 1 + 1 + 10.
        assertEquals(List.of("[ClearLag] Removed 12 entities (all)."), console("cl clear all"));
        assertTrue(kept.stream().allMatch(Entity::isValid));
        assertTrue(removed.stream().noneMatch(Entity::isValid));
    }

    @Test
    void protectionNeedsThePluginAndItsSetting() throws Exception {
        with.addAll(List.of("Citizens", "WildStacker"));
        // With npc-immune false, the Citizens NPC is cleared. MythicMobs is not loaded, so its
        // data protects nothing. Stacker immunity keeps the stack out of the count, leaving 2.
        start("auto-updater.enabled", false, "auto-clear.enabled", false, "optimizations.ai-optimization.enabled", false,
                "hooks.citizens.npc-immune", false, "hooks.stacker-immune-from-clear", true);
        Entity npc = withMetadata("Citizens", "NPC", true);
        Entity mythic = withData("mythicmobs", "type", 1);
        Entity stack = withMetadata("WildStacker", "WildStacker", 10);

        assertEquals(List.of("[ClearLag] Removed 2 entities (all)."), console("cl clear all"));
        assertFalse(npc.isValid() || mythic.isValid());
        assertTrue(stack.isValid());
    }
}
