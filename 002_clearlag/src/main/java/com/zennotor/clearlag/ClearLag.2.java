package com.zennotor.clearlag;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The one plugin instance implements the command, tab-completion and listener interfaces itself,
 * so it can be registered as the handler for all three.
 */
public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    public BukkitTask clearTask;
    private BukkitTask mobAITask;
    private BukkitTask warningTask;
    private BukkitTask discordReportTask;
    private BukkitTask mobMigrationEnforcementTask;
    private BukkitTask fastClockCheckTask;
    private BukkitTask autoUnloadTask;
    private BukkitTask mobStackingTask;
    private BukkitTask antiPhysicsCheckTask;
    private BukkitTask projectileLimiterTask;
    private BukkitTask dispenserResetTask;

    private Map<UUID, Boolean> playerMessagesEnabled = new ConcurrentHashMap<>();
    private File playerDataFile;
    private YamlConfiguration playerDataConfig;
    private ActivityViewDistanceManager activityViewDistanceManager;

    private Listener instaLeafDecayListener = null;

    public enum MessageLocation { CHAT, TITLE, ACTIONBAR }
    private String defaultMessageLocation;
    private Map<UUID, Boolean> playerSoundsEnabled = new ConcurrentHashMap<>();
    private Map<UUID, MessageLocation> playerMessageLocations = new ConcurrentHashMap<>();
    private VillagerThrottleManager villagerThrottleManager;
    private MetricsHistoryManager metricsHistoryManager;

    @Override
    public void onDisable() {
        // Called first in shutdown, while every scheduled task is still in place.
        restoreItemStacksOnDisable();
        // Each task field stays null when its feature was never scheduled, so every cancel is
        // guarded.
        if (clearTask != null) clearTask.cancel();
        if (mobAITask != null) mobAITask.cancel();
        if (warningTask != null) warningTask.cancel();
        if (discordReportTask != null) discordReportTask.cancel();
        if (fastClockCheckTask != null) fastClockCheckTask.cancel();
        if (autoUnloadTask != null) autoUnloadTask.cancel();
        if (mobMigrationEnforcementTask != null) mobMigrationEnforcementTask.cancel();
        if (mobStackingTask != null) mobStackingTask.cancel();
        if (antiPhysicsCheckTask != null) antiPhysicsCheckTask.cancel();
        shutdownPacketRateLimiter();
        if (projectileLimiterTask != null) {
            projectileLimiterTask.cancel();
        }
        if (dispenserResetTask != null) {
            dispenserResetTask.cancel();
        }

        if (instaLeafDecayListener != null) {
            instaLeafDecayListener = null;
        }

        if (villagerThrottleManager != null) {
            villagerThrottleManager.shutdown();
        }
        if (metricsHistoryManager != null) {
            metricsHistoryManager.shutdown();
        }
        // Runs after the managers shut down; it returns at once when playerDataConfig was never
        // loaded, so a plugin that failed early still disables without error.
        savePlayerPreferences();
        if (activityViewDistanceManager != null) {
            activityViewDistanceManager.disable();
        }

        getLogger().info("ClearLag has been disabled!");
    }

    // Creates the README.md file
    private void createReadmeFile() {
        File readmeFile = new File(getDataFolder(), "README.md");
        if (!readmeFile.exists()) {
            try (PrintWriter writer = new PrintWriter(readmeFile, StandardCharsets.UTF_8)) {
                writer.println("# ClearLag++");
                writer.println("");
                writer.println("Welcome to ClearLag++! This is a comprehensive plugin designed to manage your server's performance by controlling entities, optimizing game mechanics, and providing detailed performance metrics.");
                writer.println("");
                writer.println("## Configuration");
                writer.println("The main configuration file is **config.yml**, located in this folder. You can customize nearly every feature of the plugin here, from auto-clear intervals to mob stacking rules and optimization settings. After making changes, use `/clearlag reload` to apply them.");
                writer.println("");
                writer.println("## Key Features");
                writer.println("* **Auto-Clearing:** Periodically removes dropped items and other entities to reduce lag.");
                writer.println("* **Mob Limiting:** Controls mob spawn rates and stacks similar mobs into single entities.");
                writer.println("* **Optimizations:** Includes modules for Redstone, Hoppers, AI, Leaf Decay, and more.");
                writer.println("* **Lag Detection:** Identifies and throttles fast redstone clocks and mass-falling-block physics.");
                writer.println("* **Performance Metrics:** Provides commands to check TPS, RAM, CPU, and entity counts.");
                writer.println("* **Chunk Management:** Finds and unloads laggy chunks automatically or manually.");
                writer.println("* **Discord Integration:** Sends reports and alerts to a Discord channel.");
                writer.println("* **Item Merge Optimization:** Actively merges nearby dropped items to reduce entity counts.");
                writer.println("* **Dry-Run:** `--preview` reports what a clear would remove, without removing anything.");
                writer.println("* **Villager AI Throttle:** Suspends villager AI while no player is nearby, and wakes it instantly on interaction.");
                writer.println("* **Anti-Crash Item Limits:** Rejects items with crash-sized NBT, names, lore, books or nested containers.");
                writer.println("* **Metric History:** Records TPS/RAM/entity history to SQLite and reports it with `/clearlag history`.");
                writer.println("");
                writer.println("## Main Commands");
                writer.println("* `/clearlag`: Shows the main help menu.");
                writer.println("* `/clearlag clear <items/entity/all> [--preview]`: Manually clears entities; `--preview` only reports what would go.");
                writer.println("* `/clearlag history <30m|24h|7d>`: Shows recorded performance history.");
                writer.println("* `/clearlag killmobs <evil/good/all>`: Manually kills specific mob types.");
                writer.println("* `/clearlag reload`: Reloads the configuration file.");
                writer.println("* `/clearlag nextclear`: Shows the time until the next automatic clear.");
                writer.println("* `/clearlag specs`: Displays a summary of server performance (TPS, RAM).");
                writer.println("* `/clearlag chunkfinder <count>`: Finds the top laggiest chunks by entity count.");
                writer.println("* `/clearlag nuke [radius]`: Radically removes all non-player entities in a radius.");
                writer.println("");
                writer.println("## Permissions");
                writer.println("Permissions are straightforward and follow the command structure. By default, most commands require OP.");
                writer.println("* `clearlag.all`: Grants access to all plugin commands.");
                writer.println("* `clearlag.reload`: Allows reloading the plugin.");
                writer.println("* `clearlag.clear`: Allows using the clear command.");
                writer.println("* `clearlag.nuke`: Allows using the nuke command.");
                writer.println("* ...and so on for each subcommand.");
                writer.println("");
                writer.println("## Placeholders (for PlaceholderAPI)");
                writer.println("If you have PlaceholderAPI installed, you can use these placeholders:");
                writer.println("* `%clearlag_nextclear%`: Time until the next clear (e.g., 4m 30s).");
                writer.println("* `%clearlag_nextclear_seconds%`: Time until the next clear in total seconds.");
                writer.println("* `%clearlag_ram%`: Server RAM usage.");
                writer.println("* `%clearlag_entity_total%`: Total entities on the server.");
                writer.println("* `%clearlag_mobs_total%`: Total mobs on the server.");
                writer.println("* `%clearlag_dropped_items_total%`: Total dropped items on the server.");
                writer.println("* `%clearlag_loaded_chunks%`: Total loaded chunks.");
                writer.println("* `for more, visit the Modrinth page.`");
                writer.println("");
                writer.println("## Support");
                writer.println("For detailed configuration guides, updates, and support, please visit the official Modrinth page: https://modrinth.com/plugin/clearlag++");
                writer.println("## Used Plugins");
                writer.println("LuckPerms (for advanced permission management) PlaceholderAPI (for placeholders) InstantLeafDecay (Code from https://modrinth.com/plugin/instaleafdecay by SampleDev with an special License)");
                getLogger().info("README.md has been created in the plugin folder.");
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create README.md file!", e);
            }
        }
    }

    /**
     * Requires playerDataConfig and defaultMessageLocation to be set. Each entry under "players"
     * fills all three maps; an absent value falls back to true, true and the default location. The
     * logged count is the size of the messages map, so it includes entries already held before
     * this call.
     */
    private void loadPlayerPreferences() {
        if (playerDataConfig.contains("players")) {
            for (String uuidString : playerDataConfig.getConfigurationSection("players").getKeys(false)) {
                UUID uuid = UUID.fromString(uuidString);
                
                // Load Messages Enabled
                boolean messagesEnabled = playerDataConfig.getBoolean("players." + uuidString + ".messages-enabled", true);
                playerMessagesEnabled.put(uuid, messagesEnabled);

                // Load Sounds Enabled
                boolean soundsEnabled = playerDataConfig.getBoolean("players." + uuidString + ".sounds-enabled", true);
                playerSoundsEnabled.put(uuid, soundsEnabled);

                // Load Message Location
                String locationStr = playerDataConfig.getString("players." + uuidString + ".message-location", defaultMessageLocation);
                // A location string is matched without regard to case, so "title" becomes TITLE.
                // Anything unrecognised falls back to the default location instead of skipping the
                // player.
                try {
                    playerMessageLocations.put(uuid, MessageLocation.valueOf(locationStr.toUpperCase()));
                } catch (Exception e) {
                    playerMessageLocations.put(uuid, MessageLocation.valueOf(defaultMessageLocation.toUpperCase()));
                }
            }
        }
        getLogger().info("Loaded " + playerMessagesEnabled.size() + " player preferences.");
    }

    /**
     * Only values that differ from the defaults are written. True flags and the default location
     * are removed, so the file holds only opt-outs. For example, with a default of CHAT, a player
     * with messages on, sounds off and location CHAT ends up with just sounds-enabled: false.
     */
    private void savePlayerPreferences() {
        if (playerDataConfig == null) return;

        // Alle UUIDs sammeln, die irgendeine Einstellung haben
        Set<UUID> allPlayers = new HashSet<>();
        allPlayers.addAll(playerMessagesEnabled.keySet());
        allPlayers.addAll(playerSoundsEnabled.keySet());
        allPlayers.addAll(playerMessageLocations.keySet());
        // Unlike the loader, this does not upper-case the value, so defaultMessageLocation must
        // match a constant name exactly or valueOf throws IllegalArgumentException.
        MessageLocation defaultLoc = MessageLocation.valueOf(defaultMessageLocation);

        for (UUID uuid : allPlayers) {
            String uuidString = uuid.toString();
            
            // 1. Nachrichten (true = Default -> Remove, false = Save)
            boolean msgEnabled = playerMessagesEnabled.getOrDefault(uuid, true);
            if (msgEnabled) playerDataConfig.set("players." + uuidString + ".messages-enabled", null);
            else playerDataConfig.set("players." + uuidString + ".messages-enabled", false);

            // 2. Sounds (true = Default -> Remove, false = Save)
            boolean sndEnabled = playerSoundsEnabled.getOrDefault(uuid, true);
            if (sndEnabled) playerDataConfig.set("players." + uuidString + ".sounds-enabled", null);
            else playerDataConfig.set("players." + uuidString + ".sounds-enabled", false);

            // 3. Location (Default -> Remove, Else -> Save)
            MessageLocation currentLoc = playerMessageLocations.getOrDefault(uuid, defaultLoc);
            if (currentLoc == defaultLoc) playerDataConfig.set("players." + uuidString + ".message-location", null);
            else playerDataConfig.set("players." + uuidString + ".message-location", currentLoc.name());
            
            // Falls der Player-Eintrag jetzt komplett leer ist, entfernen wir ihn
            if (playerDataConfig.getConfigurationSection("players." + uuidString) != null) {
                Set<String> keys = playerDataConfig.getConfigurationSection("players." + uuidString).getKeys(false);
                if (keys.isEmpty()) {
                    playerDataConfig.set("players." + uuidString, null);
                }
            }
        }
        
        try {
            // A failed save is only logged; the in-memory maps keep their values.
            playerDataConfig.save(playerDataFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save player data!", e);
        }
    }

    // Helper zum Parsen von Strings zu Bukkit Sounds
    public Sound parseSound(String name) {
        if (name == null || name.isEmpty()) return null;

        try {
            // 1. Wir holen uns die valueOf-Methode der Klasse 'Sound' dynamisch.
            Method valueOf = Sound.class.getMethod("valueOf", String.class);

            // 2. Wir rufen sie auf. Sound.valueOf("AMBIENT_CAVE")
            // invoke(null, ...) bedeutet: Statische Methode, kein Objekt nötig.
            return (Sound) valueOf.invoke(null, name.toUpperCase());
        } catch (Exception e) {
            // Dieser Catch-Block fängt Fehler ab, wenn:
            // A) Der Sound nicht existiert
            // B) Die Methode durch Reflection nicht gefunden wird
            getLogger().warning("Invalid sound name in config or incompatible server version: " + name);
            return null;
        }
    }
    /**
     * This only adds keys that are missing. It never overwrites or removes a user's values, and it
     * does nothing when config.yml does not exist yet.
     */
    private void manageConfigUpdate() {
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) return;

        YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);
        // Relies on config.yml being bundled in the plugin jar; getResource returns null when the
        // resource is absent.
        YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8)
        );

        boolean changed = false;

        // Iterate over every key in the default config
        for (String key : defaultConfig.getKeys(true)) {
            if (!currentConfig.contains(key)) {
                // Add the missing key with its default value
                currentConfig.set(key, defaultConfig.get(key));
                changed = true;
                debugLog("Added missing config key: " + key);
            }
        }

        // Save only if something was actually added
        if (changed) {
            try {
                currentConfig.save(configFile);
                getLogger().info("Config updated with new features.");
            } catch (IOException e) {
                getLogger().severe("Could not save updated config: " + e.getMessage());
            }
        }
    }

    /**
     * Collects readable warnings without changing the file or throwing on bad values. Keys absent
     * from the user file are not reported here; only values that are present get type-checked.
     */
    private List<String> validateConfigAndCollectWarnings() {
        List<String> warnings = new ArrayList<>();

        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            warnings.add("config.yml was not found.");
            return warnings;
        }

        YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);
        YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8)
        );

        for (String key : defaultConfig.getKeys(true)) {
            if (!currentConfig.contains(key)) {
                continue;
            }

            Object expected = defaultConfig.get(key);
            Object actual = currentConfig.get(key);

            // The comparison works on broad categories. Any number matches any number, so 5 where
            // 5.0 is expected passes, while "5" written as a string where a number is expected is
            // flagged.
            if (!isCompatibleConfigValue(expected, actual)) {
                warnings.add("Path '" + key + "' has wrong format. Expected " + describeValueType(expected) + " but found " + describeValueType(actual) + ".");
            }
        }

        // Unknown keys are reported only for the root and the sections listed here. A typo inside
        // any other section produces no warning.
        validateUnknownKeysInSection(currentConfig, defaultConfig, null, warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "auto-clear", warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "auto-clear.exclusions", warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "kill-mobs.exclusions", warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "optimizations.ai-optimization", warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "optimizations.ai-optimization.exclusions", warnings);

        validateEntityTypeList(currentConfig, "auto-clear.excluded-entities", warnings, false);
        // True demands Breedable entity types, because these lists apply to bred animals.
        validateEntityTypeList(currentConfig, "auto-clear.exclusions.bypass-bred", warnings, true);
        validateEntityTypeList(currentConfig, "kill-mobs.exclusions.bypass-bred", warnings, true);
        validateEntityTypeList(currentConfig, "optimizations.ai-optimization.excluded-entities", warnings, false);
        validateEntityTypeList(currentConfig, "optimizations.mob-stacking.excluded-mobs", warnings, false);
        validateEntityTypeList(currentConfig, "optimizations.projectile-limiter.excluded-types", warnings, false);
        validateEntityTypeList(currentConfig, "villager-optimization.entities", warnings, false);

        validateMaterialList(currentConfig, "auto-clear.excluded-items", warnings);
        validateMaterialList(currentConfig, "optimizations.anti-physics-abuse.block-list", warnings);

        if (currentConfig.contains("anti-crash-items.action")) {
            String antiCrashAction = String.valueOf(currentConfig.get("anti-crash-items.action"));
            // With null as the fallback, an unrecognised action comes back as null, and that is
            // what triggers the warning.
            if (AntiCrashListener.Action.parse(antiCrashAction, null) == null) {
                warnings.add("anti-crash-items.action is '" + antiCrashAction + "', expected one of: strip, cancel, log-only.");
            }
        }

        // The radius is checked only while the feature is enabled. When the key is absent, the
        // default 48 applies, so a missing key never warns.
        if (currentConfig.getBoolean("villager-optimization.enabled", false)
                && currentConfig.getDouble("villager-optimization.activation-radius", 48d) <= 0.0) {
            warnings.add("villager-optimization.activation-radius must be greater than 0.");
        }

        boolean autoEnabled = currentConfig.getBoolean("auto-clear.enabled", true);
        boolean autoClearItems = currentConfig.getBoolean("auto-clear.clear-items", true);
        boolean autoClearEntities = currentConfig.getBoolean("auto-clear.clear-entities", false);
        boolean useExcludeLists = currentConfig.getBoolean("auto-clear.use-exclude-lists", true);

        if (autoEnabled && !autoClearItems && !autoClearEntities) {
            warnings.add("auto-clear is enabled, but both auto-clear.clear-items and auto-clear.clear-entities are false.");
        }

        // With exclude lists off the lists act as a whitelist, so leaving both empty means nothing
        // is kept.
        if (autoEnabled && !useExcludeLists
                && currentConfig.getStringList("auto-clear.excluded-items").isEmpty()
                && currentConfig.getStringList("auto-clear.excluded-entities").isEmpty()) {
            warnings.add("auto-clear.use-exclude-lists is false (whitelist mode), but both entity/item lists are empty.");
        }

        return warnings;
    }

    private void logConfigValidationWarnings(List<String> warnings) {
        if (warnings.isEmpty()) {
            return;
        }

        getLogger().warning("Config validation found " + warnings.size() + " issue(s):");
        for (String warning : warnings) {
            getLogger().warning(" - " + warning);
        }
    }

    /**
     * A null on either side counts as compatible, so absent or empty values never warn.
     */
    private boolean isCompatibleConfigValue(Object expected, Object actual) {
        if (expected == null || actual == null) {
            return true;
        }

        // Sections are tested first so that a nested block is compared only by shape, not by its
        // contents.
        if (expected instanceof org.bukkit.configuration.ConfigurationSection
                || expected instanceof org.bukkit.configuration.MemorySection) {
            return actual instanceof org.bukkit.configuration.ConfigurationSection
                    || actual instanceof org.bukkit.configuration.MemorySection;
        }

        if (expected instanceof List<?>) {
            return actual instanceof List<?>;
        }
        if (expected instanceof Number) {
            return actual instanceof Number;
        }
        if (expected instanceof Boolean) {
            return actual instanceof Boolean;
        }
        if (expected instanceof String) {
            return actual instanceof String;
        }

        // Types outside the known categories must match by class.
        return expected.getClass().isInstance(actual);
    }

    private String describeValueType(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof org.bukkit.configuration.ConfigurationSection
                || value instanceof org.bukkit.configuration.MemorySection) {
            return "section";
        }
        if (value instanceof List<?>) {
            return "list";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof Number) {
            return "number";
        }
        if (value instanceof String) {
            return "string";
        }
        return value.getClass().getSimpleName();
    }

    /**
     * A null sectionPath means the root. If either side lacks the section, or holds a scalar
     * there, the check returns silently. Only direct children are compared, so deeper levels need
     * their own call.
     */
    private void validateUnknownKeysInSection(YamlConfiguration currentConfig, YamlConfiguration defaultConfig, String sectionPath, List<String> warnings) {
        org.bukkit.configuration.ConfigurationSection currentSection = sectionPath == null
                ? currentConfig
                : currentConfig.getConfigurationSection(sectionPath);
        org.bukkit.configuration.ConfigurationSection defaultSection = sectionPath == null
                ? defaultConfig
                : defaultConfig.getConfigurationSection(sectionPath);

        if (currentSection == null || defaultSection == null) {
            return;
        }

        for (String key : currentSection.getKeys(false)) {
            if (!defaultSection.contains(key)) {
                String fullPath = sectionPath == null ? key : sectionPath + "." + key;
                warnings.add("Unknown config key '" + fullPath + "' (possible typo).");
            }
        }
    }

    private void validateEntityTypeList(YamlConfiguration config, String path, List<String> warnings, boolean mustBeBreedable) {
        // An absent path is silent, while a present non-list value warns once and its contents are
        // skipped.
        if (!config.isList(path)) {
            if (config.contains(path)) {
                warnings.add("Path '" + path + "' must be a list.");
            }
            return;
        }

        for (String raw : config.getStringList(path)) {
            // Blank and null entries are ignored rather than reported.
            String value = raw == null ? "" : raw.trim();
            if (value.isEmpty()) {
                continue;
            }

            EntityType type;
            try {
                type = EntityType.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ex) {
                // COPPER_GOLEM is accepted even when this server's EntityType has no such
                // constant.
                if (isAcceptedCustomEntityType(value)) {
                    continue;
                }
                warnings.add("Unknown entity type '" + value + "' in '" + path + "'.");
                continue;
            }

            if (mustBeBreedable) {
                // getEntityClass can return null for some types; a null class counts as not
                // breedable.
                Class<? extends org.bukkit.entity.Entity> entityClass = type.getEntityClass();
                if (entityClass == null || !org.bukkit.entity.Breedable.class.isAssignableFrom(entityClass)) {
                    warnings.add("Entity type '" + value + "' in '" + path + "' is valid but not breedable.");
                }
            }
        }
    }

    private boolean isAcceptedCustomEntityType(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(java.util.Locale.ROOT);
        return normalized.equals("COPPER_GOLEM");
    }

    /**
     * Same list rules as the entity check, matched against Material without regard to case and
     * with no breedability test.
     */
    private void validateMaterialList(YamlConfiguration config, String path, List<String> warnings) {
        if (!config.isList(path)) {
            if (config.contains(path)) {
                warnings.add("Path '" + path + "' must be a list.");
            }
            return;
        }

        for (String raw : config.getStringList(path)) {
            String value = raw == null ? "" : raw.trim();
            if (value.isEmpty()) {
                continue;
            }

            try {
                Material.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ex) {
                warnings.add("Unknown material '" + value + "' in '" + path + "'.");
            }
        }
    }
}
