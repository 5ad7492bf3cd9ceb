/*
 * Finds out which of a fixed set of companion server plugins are installed, then uses that to
 * classify entities and item stacks as belonging to them and to read stack sizes and mob levels.
 * init must run first: it sets one presence flag per plugin, and until then every flag is false,
 * so the plugin checks report false, stack size 1 and level -1. Most classifiers return early
 * unless their plugin's flag is set, then look for that plugin's markers in three places: entity
 * metadata keys, namespaces in the persistent data container, and scoreboard tags. The summary
 * methods turn the same flags into name strings or lists.
 */
package com.zennotor.clearlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class HookManager {
    /**
     * Read as an INTEGER by both isExternallyStacked and getExternalStackSize, so both agree on
     * whether an entity carries a RoseStacker stack.
     */
    private static final NamespacedKey ROSESTACKER_STACK_KEY = new NamespacedKey("rosestacker", "stack-size");
    private static final NamespacedKey LEVELLEDMOBS_LEVEL_KEY = new NamespacedKey("levelledmobs", "level");

    /**
     * Presence flags, all false until init runs; each one gates the checks for its plugin.
     */
    private boolean wildStackerPresent;
    private boolean roseStackerPresent;
    private boolean ultimateStackerPresent;
    private boolean levelledMobsPresent;

    private boolean nexoPresent;
    private boolean oraxenPresent;
    private boolean itemsAdderPresent;
    private boolean mythicMobsPresent;
    private boolean eliteMobsPresent;
    private boolean citizensPresent;
    private boolean shopkeepersPresent;
    private boolean decentHologramsPresent;
    private boolean holographicDisplaysPresent;
    private boolean fancyHologramsPresent;
    private boolean fancyNpcsPresent;

    /**
     * Each flag is true when the plugin manager returns a plugin under that exact name at the
     * moment of the call. A plugin that appears later is not seen until init runs again, and each
     * call overwrites all fifteen flags.
     */
    public void init() {
        wildStackerPresent = Bukkit.getPluginManager().getPlugin("WildStacker") != null;
        roseStackerPresent = Bukkit.getPluginManager().getPlugin("RoseStacker") != null;
        ultimateStackerPresent = Bukkit.getPluginManager().getPlugin("UltimateStacker") != null;
        levelledMobsPresent = Bukkit.getPluginManager().getPlugin("LevelledMobs") != null;
        nexoPresent = Bukkit.getPluginManager().getPlugin("Nexo") != null;
        oraxenPresent = Bukkit.getPluginManager().getPlugin("Oraxen") != null;
        itemsAdderPresent = Bukkit.getPluginManager().getPlugin("ItemsAdder") != null;
        mythicMobsPresent = Bukkit.getPluginManager().getPlugin("MythicMobs") != null;
        eliteMobsPresent = Bukkit.getPluginManager().getPlugin("EliteMobs") != null;
        citizensPresent = Bukkit.getPluginManager().getPlugin("Citizens") != null;
        shopkeepersPresent = Bukkit.getPluginManager().getPlugin("Shopkeepers") != null;
        decentHologramsPresent = Bukkit.getPluginManager().getPlugin("DecentHolograms") != null;
        holographicDisplaysPresent = Bukkit.getPluginManager().getPlugin("HolographicDisplays") != null;
        fancyHologramsPresent = Bukkit.getPluginManager().getPlugin("FancyHolograms") != null;
        fancyNpcsPresent = Bukkit.getPluginManager().getPlugin("FancyNpcs") != null;
    }

    public boolean isWildStackerPresent() {
        return wildStackerPresent;
    }

    public boolean isRoseStackerPresent() {
        return roseStackerPresent;
    }

    public boolean isUltimateStackerPresent() {
        return ultimateStackerPresent;
    }

    public boolean isLevelledMobsPresent() {
        return levelledMobsPresent;
    }

    public boolean isNexoPresent() {
        return nexoPresent;
    }

    public boolean isOraxenPresent() {
        return oraxenPresent;
    }

    public boolean isItemsAdderPresent() {
        return itemsAdderPresent;
    }

    public boolean isMythicMobsPresent() {
        return mythicMobsPresent;
    }

    public boolean isEliteMobsPresent() {
        return eliteMobsPresent;
    }

    public boolean isCitizensPresent() {
        return citizensPresent;
    }

    public boolean isShopkeepersPresent() {
        return shopkeepersPresent;
    }

    public boolean isDecentHologramsPresent() {
        return decentHologramsPresent;
    }

    public boolean isHolographicDisplaysPresent() {
        return holographicDisplaysPresent;
    }

    public boolean isFancyHologramsPresent() {
        return fancyHologramsPresent;
    }

    public boolean isFancyNpcsPresent() {
        return fancyNpcsPresent;
    }

    /**
     * Appends each detected name with a trailing space in a fixed order, then trims the last
     * space. For example, with only Nexo and Citizens found this returns "Nexo Citizens". With
     * nothing found it returns "none" instead of an empty string.
     */
    public String getDetectedPluginsSummary() {
        StringBuilder sb = new StringBuilder();
        if (wildStackerPresent) sb.append("WildStacker ");
        if (roseStackerPresent) sb.append("RoseStacker ");
        if (ultimateStackerPresent) sb.append("UltimateStacker ");
        if (levelledMobsPresent) sb.append("LevelledMobs ");
        if (nexoPresent) sb.append("Nexo ");
        if (oraxenPresent) sb.append("Oraxen ");
        if (itemsAdderPresent) sb.append("ItemsAdder ");
        if (mythicMobsPresent) sb.append("MythicMobs ");
        if (eliteMobsPresent) sb.append("EliteMobs ");
        if (citizensPresent) sb.append("Citizens ");
        if (shopkeepersPresent) sb.append("Shopkeepers ");
        if (decentHologramsPresent) sb.append("DecentHolograms ");
        if (holographicDisplaysPresent) sb.append("HolographicDisplays ");
        if (fancyHologramsPresent) sb.append("FancyHolograms ");
        if (fancyNpcsPresent) sb.append("FancyNpcs ");
        return sb.length() > 0 ? sb.toString().trim() : "none";
    }

    /**
     * Same format as getDetectedPluginsSummary but covers only eleven plugins, leaving out
     * WildStacker, RoseStacker, UltimateStacker and LevelledMobs.
     */
    public String getDetectedNewSupportedPluginsSummary() {
        StringBuilder sb = new StringBuilder();
        if (nexoPresent) sb.append("Nexo ");
        if (oraxenPresent) sb.append("Oraxen ");
        if (itemsAdderPresent) sb.append("ItemsAdder ");
        if (mythicMobsPresent) sb.append("MythicMobs ");
        if (eliteMobsPresent) sb.append("EliteMobs ");
        if (citizensPresent) sb.append("Citizens ");
        if (shopkeepersPresent) sb.append("Shopkeepers ");
        if (decentHologramsPresent) sb.append("DecentHolograms ");
        if (holographicDisplaysPresent) sb.append("HolographicDisplays ");
        if (fancyHologramsPresent) sb.append("FancyHolograms ");
        if (fancyNpcsPresent) sb.append("FancyNpcs ");
        return sb.length() > 0 ? sb.toString().trim() : "none";
    }

    /**
     * Builds a fresh list of the same eleven names in the same order as the summary above. When
     * nothing is found it returns an empty list, not "none".
     */
    public List<String> getDetectedNewSupportedPlugins() {
        List<String> detected = new ArrayList<>();
        if (nexoPresent) detected.add("Nexo");
        if (oraxenPresent) detected.add("Oraxen");
        if (itemsAdderPresent) detected.add("ItemsAdder");
        if (mythicMobsPresent) detected.add("MythicMobs");
        if (eliteMobsPresent) detected.add("EliteMobs");
        if (citizensPresent) detected.add("Citizens");
        if (shopkeepersPresent) detected.add("Shopkeepers");
        if (decentHologramsPresent) detected.add("DecentHolograms");
        if (holographicDisplaysPresent) detected.add("HolographicDisplays");
        if (fancyHologramsPresent) detected.add("FancyHolograms");
        if (fancyNpcsPresent) detected.add("FancyNpcs");
        return detected;
    }

    /**
     * Returns on the first key the entity has. With no keys passed it returns false.
     */
    private boolean hasAnyMetadata(Entity entity, String... keys) {
        for (String key : keys) {
            if (entity.hasMetadata(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only on the namespace, ignoring case and the key part, so any key such as nexo:id
     * counts. An empty container gives false.
     */
    private boolean hasNamespaceKey(PersistentDataContainer container, String namespace) {
        Set<NamespacedKey> keys = container.getKeys();
        for (NamespacedKey key : keys) {
            if (key.getNamespace().equalsIgnoreCase(namespace)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both tests ignore case. For example, a key citizens:npc_id matches namespace "citizens" with
     * keyPart "NPC", because "npc_id" contains "npc".
     */
    private boolean hasNamespaceKeyContaining(PersistentDataContainer container, String namespace, String keyPart) {
        Set<NamespacedKey> keys = container.getKeys();
        for (NamespacedKey key : keys) {
            if (key.getNamespace().equalsIgnoreCase(namespace) && key.getKey().toLowerCase(Locale.ROOT).contains(keyPart.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs item meta to reach the persistent data container; a null stack or null meta gives
     * false. Each namespace is checked only while its plugin's flag is set, so with neither plugin
     * installed the result is always false.
     */
    public boolean isNexoOrOraxenCustomItem(ItemStack itemStack) {
        if (itemStack == null) return false;

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) return false;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        if (nexoPresent && hasNamespaceKey(container, "nexo")) return true;
        if (oraxenPresent && hasNamespaceKey(container, "oraxen")) return true;

        return false;
    }

    /**
     * For each installed plugin it checks three metadata keys and then the container namespace.
     * After that it falls back to scoreboard tags.
     */
    public boolean isNexoOrOraxenEntity(Entity entity) {
        if (entity == null) return false;

        if (nexoPresent) {
            if (entity.hasMetadata("nexo") || entity.hasMetadata("Nexo") || entity.hasMetadata("NexoFurniture")) {
                return true;
            }
            if (hasNamespaceKey(entity.getPersistentDataContainer(), "nexo")) {
                return true;
            }
        }

        if (oraxenPresent) {
            if (entity.hasMetadata("oraxen") || entity.hasMetadata("Oraxen") || entity.hasMetadata("OraxenFurniture")) {
                return true;
            }
            if (hasNamespaceKey(entity.getPersistentDataContainer(), "oraxen")) {
                return true;
            }
        }

        // Tags are matched by substring after lowercasing. For example, the tag "Oraxen_Chair"
        // counts when Oraxen is installed but is ignored when only Nexo is.
        for (String tag : entity.getScoreboardTags()) {
            String lower = tag.toLowerCase(Locale.ROOT);
            if ((nexoPresent && lower.contains("nexo")) || (oraxenPresent && lower.contains("oraxen"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same container namespace test as the Nexo/Oraxen item check, but it returns early when
     * ItemsAdder is absent, before reading any meta.
     */
    public boolean isItemsAdderCustomItem(ItemStack itemStack) {
        if (!itemsAdderPresent || itemStack == null) return false;

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) return false;

        return hasNamespaceKey(meta.getPersistentDataContainer(), "itemsadder");
    }

    /**
     * Checks are ordered from metadata keys to container namespace to a substring match on
     * lowercased scoreboard tags. The first hit returns true.
     */
    public boolean isItemsAdderEntity(Entity entity) {
        if (!itemsAdderPresent || entity == null) return false;

        if (hasAnyMetadata(entity, "itemsadder", "ItemsAdder", "ItemsAdderFurniture")) {
            return true;
        }

        if (hasNamespaceKey(entity.getPersistentDataContainer(), "itemsadder")) {
            return true;
        }

        for (String tag : entity.getScoreboardTags()) {
            if (tag.toLowerCase(Locale.ROOT).contains("itemsadder")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A mob counts if it has any of three metadata keys or any key in the mythicmobs namespace.
     */
    public boolean isMythicMob(Entity entity) {
        if (!mythicMobsPresent || entity == null) return false;

        if (hasAnyMetadata(entity, "MythicMob", "MythicMobs", "MythicType")) {
            return true;
        }

        return hasNamespaceKey(entity.getPersistentDataContainer(), "mythicmobs");
    }

    /**
     * Same two-step test as isMythicMob, using EliteMobs metadata keys and the elitemobs
     * namespace.
     */
    public boolean isEliteMob(Entity entity) {
        if (!eliteMobsPresent || entity == null) return false;

        if (hasAnyMetadata(entity, "EliteMobs", "EliteEntity", "eliteboss")) {
            return true;
        }

        return hasNamespaceKey(entity.getPersistentDataContainer(), "elitemobs");
    }

    /**
     * Marker checks run in order, stopping at the first match: metadata keys, then the citizens
     * namespace, then citizens keys containing "npc", then scoreboard tags.
     */
    public boolean isCitizensNpc(Entity entity) {
        if (!citizensPresent || entity == null) return false;

        if (hasAnyMetadata(entity, "NPC", "CitizensNPC", "citizens_npc")) {
            return true;
        }

        if (hasNamespaceKey(entity.getPersistentDataContainer(), "citizens")) {
            return true;
        }
        if (hasNamespaceKeyContaining(entity.getPersistentDataContainer(), "citizens", "npc")) {
            return true;
        }

        // The tag rule is broad. Any tag that contains "citizens", starts with "npc" or contains
        // "_npc" counts, so tags like "npc_guard" or "shop_npc" mark the entity as an NPC.
        for (String tag : entity.getScoreboardTags()) {
            String lower = tag.toLowerCase(Locale.ROOT);
            if (lower.contains("citizens") || lower.startsWith("npc") || lower.contains("_npc")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Two metadata spellings are tried before the shopkeepers container namespace.
     */
    public boolean isShopkeeperEntity(Entity entity) {
        if (!shopkeepersPresent || entity == null) return false;

        if (hasAnyMetadata(entity, "shopkeeper", "Shopkeeper")) {
            return true;
        }

        return hasNamespaceKey(entity.getPersistentDataContainer(), "shopkeepers");
    }

    /**
     * Each hologram plugin is checked only when the caller asks for it and the plugin is
     * installed. For example, with includeDecentHolograms true but DecentHolograms absent, that
     * whole block is skipped.
     */
    public boolean isHologramEntity(Entity entity, boolean includeDecentHolograms, boolean includeHolographicDisplays) {
        if (entity == null) return false;

        if (includeDecentHolograms && decentHologramsPresent) {
            if (hasAnyMetadata(entity, "DH_HOLOGRAM", "decentholograms", "DecentHolograms")) {
                return true;
            }
            if (hasNamespaceKey(entity.getPersistentDataContainer(), "decentholograms")) {
                return true;
            }
        }

        if (includeHolographicDisplays && holographicDisplaysPresent) {
            if (hasAnyMetadata(entity, "hologram", "hd_hologram", "HolographicDisplays")) {
                return true;
            }
            if (hasNamespaceKey(entity.getPersistentDataContainer(), "holographicdisplays")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks three metadata keys, then the fancyholograms namespace.
     */
    public boolean isFancyHologram(Entity entity) {
        if (!fancyHologramsPresent || entity == null) return false;

        if (hasAnyMetadata(entity, "fancyholograms", "FancyHolograms", "fancy_hologram")) {
            return true;
        }

        return hasNamespaceKey(entity.getPersistentDataContainer(), "fancyholograms");
    }

    /**
     * Uses no presence flag and works on any entity. Display, interaction and marker types match
     * by their type name as a string, so the check needs no enum constant for them.
     */
    public boolean isPluginDisplayEntity(Entity entity) {
        if (entity == null) return false;

        return switch (entity.getType().name()) {
            case "TEXT_DISPLAY", "ITEM_DISPLAY", "BLOCK_DISPLAY", "INTERACTION", "MARKER" -> true;
            // An ordinary dropped item returns false. An item counts only if it cannot be picked
            // up (delay at or above 32767), never despawns, ignores gravity or rides another
            // entity. For example, an item with gravity turned off returns true.
            default -> entity instanceof Item item && (item.getPickupDelay() >= Short.MAX_VALUE
                    || item.isUnlimitedLifetime()
                    || !item.hasGravity()
                    || item.getVehicle() != null);
        };
    }

    /**
     * Checks metadata keys, then the fancynpcs namespace, then a substring match on lowercased
     * scoreboard tags.
     */
    public boolean isFancyNpc(Entity entity) {
        if (!fancyNpcsPresent || entity == null) return false;

        if (hasAnyMetadata(entity, "fancynpcs", "FancyNpcs", "fancy_npc")) {
            return true;
        }

        if (hasNamespaceKey(entity.getPersistentDataContainer(), "fancynpcs")) {
            return true;
        }

        for (String tag : entity.getScoreboardTags()) {
            String lower = tag.toLowerCase(Locale.ROOT);
            if (lower.contains("fancynpc") || lower.contains("fancynpcs") || lower.contains("fancy_npc")) {
                return true;
            }
        }

        return false;
    }

    /**
     * No null check, so callers must pass a non-null entity. The plugins are tried in the order
     * WildStacker, RoseStacker, UltimateStacker.
     */
    public boolean isExternallyStacked(Entity entity) {
        if (wildStackerPresent && entity.hasMetadata("WildStacker")) return true;
        if (roseStackerPresent && entity.getPersistentDataContainer().has(ROSESTACKER_STACK_KEY, PersistentDataType.INTEGER)) return true;
        if (ultimateStackerPresent && entity.hasMetadata("stack")) return true;
        return false;
    }

    /**
     * Uses the same plugin order as isExternallyStacked, and the first source that holds a value
     * wins. Metadata uses only the first value in the list. Every value is raised to at least 1,
     * so a stored 0 or -3 becomes 1. An entity with no stack data also gives 1, the same as a
     * single unstacked entity.
     */
    public int getExternalStackSize(Entity entity) {
        if (wildStackerPresent && entity.hasMetadata("WildStacker")) {
            List<MetadataValue> meta = entity.getMetadata("WildStacker");
            if (!meta.isEmpty()) {
                return Math.max(1, meta.get(0).asInt());
            }
        }

        // Reading the key directly instead of checking it first lets an entity without a
        // RoseStacker size fall through to the UltimateStacker check.
        if (roseStackerPresent) {
            Integer size = entity.getPersistentDataContainer()
                .get(ROSESTACKER_STACK_KEY, PersistentDataType.INTEGER);
            if (size != null) {
                return Math.max(1, size);
            }
        }

        if (ultimateStackerPresent && entity.hasMetadata("stack")) {
            List<MetadataValue> meta = entity.getMetadata("stack");
            if (!meta.isEmpty()) {
                return Math.max(1, meta.get(0).asInt());
            }
        }

        return 1;
    }

    /**
     * True only when the level key holds an INTEGER value. The entity must be non-null.
     */
    public boolean isLevelledMob(LivingEntity entity) {
        if (!levelledMobsPresent) return false;

        return entity.getPersistentDataContainer()
            .has(LEVELLEDMOBS_LEVEL_KEY, PersistentDataType.INTEGER);
    }

    /**
     * Returns -1 both when LevelledMobs is absent and when no level is stored. A stored level of
     * -1 looks the same as either case.
     */
    public int getMobLevel(LivingEntity entity) {
        if (!levelledMobsPresent) return -1;

        Integer level = entity.getPersistentDataContainer()
            .get(LEVELLEDMOBS_LEVEL_KEY, PersistentDataType.INTEGER);
        return (level != null) ? level : -1;
    }
}
