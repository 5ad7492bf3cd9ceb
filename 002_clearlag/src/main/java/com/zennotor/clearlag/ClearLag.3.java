package com.zennotor.clearlag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main plugin class. It also serves as its own command executor, event listener and tab completer.
 * Its fields are filled by loadConfig(), which is run again on every reload.
 */
public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    // Config: Discord
    private boolean discordWebhookEnabled;
    private String discordWebhookUrl;
    private boolean discordReportEnabled;
    private int discordReportInterval;
    private BukkitTask discordReportTask;

    // Config: Auto Clear
    public boolean autoClearEnabled;
    public int autoClearInterval;
    private boolean clearItems;
    private boolean clearEntities;
    private boolean autoClearUseExcludeLists;
    private List<String> excludedEntities;
    private List<String> excludedItems;
    private List<String> excludedWorlds;
    private boolean autoClearExcludeNamed;
    private boolean autoClearExcludeBred;
    private boolean autoClearExcludeTagged;
    private List<String> autoClearBypassBred;

    // Config: Kill Mobs
    private boolean killMobsExcludeNamed;
    private boolean killMobsExcludeBred;
    private boolean killMobsExcludeTagged;
    private List<String> killMobsBypassBred;

    // Config fuer Redstone und Entity Limiter
    private boolean redstoneOptimizationEnabled;
    private int redstoneMaxUpdatesPerTick;
    /**
     * Keyed by chunk and cleared on every config load. It is a ConcurrentHashMap, so it can be
     * read and written from more than one thread.
     */
    private final Map<Chunk, long[]> redstoneTickCounts = new ConcurrentHashMap<>();
    private boolean fastClockDetectorEnabled;
    private int fastClockThreshold;
    private int fastClockBlockDuration;
    private boolean fastClockNotifyPlayers;
    private BukkitTask fastClockCheckTask;
    private boolean armorStandLimitEnabled;
    private int armorStandChunkLimit;
    private int armorStandGlobalLimit;
    private boolean itemFrameLimitEnabled;
    private int itemFrameChunkLimit;
    private int itemFrameGlobalLimit;

    // Config: Tile Entity Limiter
    private boolean tileEntityLimitEnabled;
    private int tileEntityChunkLimit;
    private int tileEntityGlobalLimit;
    private List<Material> tileEntityLimitTypes;

    // Config: Spawner Limiter
    private boolean spawnerLimitEnabled;
    private int spawnerChunkLimit;
    private int spawnerGlobalLimit;

    // Config: Piston Limiter
    private boolean pistonLimitEnabled;
    private int pistonMaxPerMinute;
    private int pistonChunkLimit;
    private int pistonBlockDurationSeconds;

    // Config: Breeding Limiter
    private boolean breedingLimitEnabled;
    private int breedingChunkLimit;
    private int breedingGlobalLimit;

    // Config: Mob Spawn Limiter
    private boolean mobSpawnLimitEnabled;
    private int hostileMobLimitPer4Chunks;
    private int passiveMobLimitPer4Chunks;
    private boolean mobMigrationEnforcementEnabled;
    private int mobMigrationEnforcementIntervalSeconds;
    private boolean mobMigrationExcludeNamed;
    private boolean mobMigrationExcludeBred;
    private boolean mobMigrationExcludeTagged;
    private BukkitTask mobMigrationEnforcementTask;

    // Config: Hopper Optimization
    private boolean hopperOptimizationEnabled;
    private long hopperTransferCooldownMs;
    private final Map<Location, Long> lastHopperMove = new ConcurrentHashMap<>();

    // Config: Farm Limiter
    private boolean farmLimiterEnabled;
    private int farmMaxHeight;
    private final Set<Material> farmLimiterBlocks = new HashSet<>();

    // Config: Mob AI Optimization
    private boolean mobAIOptimizationEnabled;
    private double mobDespawnDistance;
    private int mobAICheckInterval;
    private boolean aiOptimizationExcludeNamed;
    private boolean aiOptimizationExcludeBred;
    private boolean aiOptimizationExcludeTagged;

    // Config: Performance Warnings
    private boolean performanceWarningsEnabled;
    private double tpsWarningThreshold;
    private int warningCheckInterval;
    private int performanceWarningStartupDelay;

    // Config: General
    private boolean debugModeEnabled;
    private boolean hideAllCommands;

    // Config: Messages
    private boolean broadcastMessagesEnabled;
    private Set<String> broadcastWorlds = new HashSet<>();
    private Set<Integer> countdownMessagesAt;

    // Config: Death Item Protection
    private boolean deathItemProtectionEnabled;
    private int deathItemProtectionDuration;

    // Config: Command Blocking
    private boolean blockVersionCommand;
    private boolean blockPluginsCommand;
    private List<String> blacklistedCommands = new ArrayList<>();

    // Auto Unload
    private boolean autoUnloadEnabled;
    private int autoUnloadInterval;
    private int autoUnloadEntityThreshold;
    /**
     * Squared distance; loadConfig() squares the configured block distance.
     */
    private double autoUnloadMinPlayerDistanceSq;
    private List<String> autoUnloadExcludedWorlds;
    private boolean autoUnloadExcludeImportant;
    private BukkitTask autoUnloadTask;

    // Mob Stacking
    private boolean mobStackingEnabled;
    private double stackRadiusH;
    private double stackRadiusV;
    private int stackInterval;
    private int minStackSize;
    private int maxStackSize;
    private String stackNameFormat;
    private boolean stackNameVisible;
    private List<String> mobStackingExcludedMobs;
    /**
     * Filled by loadConfig() with the keys "named", "bred", "tagged", "leashed" and "tamed".
     */
    private final Map<String, Boolean> mobStackingExclusions = new java.util.HashMap<>();
    private BukkitTask mobStackingTask;

    // Config: Anti Physics Abuse
    private boolean antiPhysicsAbuseEnabled;
    private Set<Material> physicsBlockList = new HashSet<>();
    private int physicsCheckInterval;
    private int physicsThreshold;
    private String physicsAction;
    private int physicsLimitDuration;
    private BukkitTask antiPhysicsCheckTask;

    // Config: Item Merge Optimization
    private boolean itemMergeEnabled;
    private int itemMergeDelay;
    private double itemMergeRadius;
    private boolean itemSmartStackingEnabled;
    private int itemMaxStackLimit;

    // Config-Reader
    public void loadConfig() {
        // Order matters: the default file is written only if none exists, the update step may
        // rewrite it on disk, and reloadConfig() then re-reads it so every getConfig() call below
        // sees the updated file.
        saveDefaultConfig();
        manageConfigUpdate();
        reloadConfig();
        List<String> validationWarnings = validateConfigAndCollectWarnings();
        logConfigValidationWarnings(validationWarnings);

        autoClearEnabled = getConfig().getBoolean("auto-clear.enabled", true);
        autoClearInterval = getConfig().getInt("auto-clear.interval-seconds", 300);
        clearItems = getConfig().getBoolean("auto-clear.clear-items", true);
        clearEntities = getConfig().getBoolean("auto-clear.clear-entities", true);
        autoClearUseExcludeLists = getConfig().getBoolean("auto-clear.use-exclude-lists", true);
        excludedEntities = getConfig().getStringList("auto-clear.excluded-entities");
        excludedItems = getConfig().getStringList("auto-clear.excluded-items");
        excludedWorlds = getConfig().getStringList("auto-clear.excluded-worlds");

        // World names are lowercased with Locale.ROOT so the result does not depend on the server
        // locale; lookups must lowercase the world name the same way.
        for (ListIterator<String> it = excludedWorlds.listIterator(); it.hasNext();) {
            it.set(it.next().toLowerCase(Locale.ROOT));
        }
        recentActivityProtectionEnabled = getConfig().getBoolean("auto-clear.recent-activity-protection.enabled", false);
        recentActivityProtectionWindowSeconds = getConfig().getInt("auto-clear.recent-activity-protection.window-seconds", 20);
        double recentActivityRadius = getConfig().getDouble("auto-clear.recent-activity-protection.player-radius-blocks", 8.0D);
        // Stored squared so it can be compared with squared distances. Example: the default radius
        // of 8 blocks gives 64.
        recentActivityProtectionRadiusSq = recentActivityRadius * recentActivityRadius;

        timeRulesEnabled = getConfig().getBoolean("auto-clear.time-rules.enabled", false);
        timeRulesDayStartTick = getConfig().getInt("auto-clear.time-rules.day-start-tick", 0);
        timeRulesNightStartTick = getConfig().getInt("auto-clear.time-rules.night-start-tick", 13000);
        timeRulesEventModeEnabled = getConfig().getBoolean("auto-clear.time-rules.event.enabled", false);
        // The per-phase clear flags default to the global clearItems/clearEntities, so these reads
        // must stay after those two fields are loaded.
        timeRulesDayClearItems = getConfig().getBoolean("auto-clear.time-rules.day.clear-items", clearItems);
        timeRulesDayClearEntities = getConfig().getBoolean("auto-clear.time-rules.day.clear-entities", clearEntities);
        timeRulesDayRemovalMultiplier = getConfig().getDouble("auto-clear.time-rules.day.removal-multiplier", 1.0D);
        timeRulesNightClearItems = getConfig().getBoolean("auto-clear.time-rules.night.clear-items", clearItems);
        timeRulesNightClearEntities = getConfig().getBoolean("auto-clear.time-rules.night.clear-entities", clearEntities);
        timeRulesNightRemovalMultiplier = getConfig().getDouble("auto-clear.time-rules.night.removal-multiplier", 1.0D);
        timeRulesEventClearItems = getConfig().getBoolean("auto-clear.time-rules.event.clear-items", clearItems);
        timeRulesEventClearEntities = getConfig().getBoolean("auto-clear.time-rules.event.clear-entities", clearEntities);
        timeRulesEventRemovalMultiplier = getConfig().getDouble("auto-clear.time-rules.event.removal-multiplier", 1.0D);

        perWorldProfilesEnabled = getConfig().getBoolean("auto-clear.per-world-profiles.enabled", false);
        loadPerWorldClearProfiles();

        // Entity and item names are upper-cased to match enum constant names like EntityType and
        // Material.
        for (ListIterator<String> it = excludedEntities.listIterator(); it.hasNext();) {
            it.set(it.next().toUpperCase());
        }
        for (ListIterator<String> it = excludedItems.listIterator(); it.hasNext();) {
            it.set(it.next().toUpperCase());
        }

        autoClearExcludeNamed = getConfig().getBoolean("auto-clear.exclusions.named", true);
        autoClearExcludeBred = getConfig().getBoolean("auto-clear.exclusions.bred", true);
        autoClearExcludeTagged = getConfig().getBoolean("auto-clear.exclusions.tagged", true);
        autoClearBypassBred = getConfig().getStringList("auto-clear.exclusions.bypass-bred");

        for (ListIterator<String> it = autoClearBypassBred.listIterator(); it.hasNext();) {
            it.set(it.next().toUpperCase());
        }

        killMobsExcludeNamed = getConfig().getBoolean("kill-mobs.exclusions.named", true);
        killMobsExcludeBred = getConfig().getBoolean("kill-mobs.exclusions.bred", true);
        killMobsExcludeTagged = getConfig().getBoolean("kill-mobs.exclusions.tagged", true);
        killMobsBypassBred = getConfig().getStringList("kill-mobs.exclusions.bypass-bred");
        for (ListIterator<String> it = killMobsBypassBred.listIterator(); it.hasNext();) {
            it.set(it.next().toUpperCase());
        }

        redstoneOptimizationEnabled = getConfig().getBoolean("optimizations.redstone.enabled", true);
        redstoneMaxUpdatesPerTick = getConfig().getInt("optimizations.redstone.max-updates-per-tick-per-chunk", 100);
        // Cleared on each load so per-chunk counts from before a reload are not reused.
        redstoneTickCounts.clear();
        armorStandLimitEnabled = getConfig().getBoolean("optimizations.item-frame-armor-stand-limiter.armor-stand.enabled", true);
        armorStandChunkLimit = getConfig().getInt("optimizations.item-frame-armor-stand-limiter.armor-stand.chunk-limit", 10);
        armorStandGlobalLimit = getConfig().getInt("optimizations.item-frame-armor-stand-limiter.armor-stand.global-limit", 100);
        itemFrameLimitEnabled = getConfig().getBoolean("optimizations.item-frame-armor-stand-limiter.item-frame.enabled", true);
        itemFrameChunkLimit = getConfig().getInt("optimizations.item-frame-armor-stand-limiter.item-frame.chunk-limit", 10);
        itemFrameGlobalLimit = getConfig().getInt("optimizations.item-frame-armor-stand-limiter.item-frame.global-limit", 100);

        tileEntityLimitEnabled = getConfig().getBoolean("tile-entity-limiter.enabled", false);
        tileEntityChunkLimit = getConfig().getInt("tile-entity-limiter.chunk-limit", 50);
        tileEntityGlobalLimit = getConfig().getInt("tile-entity-limiter.global-limit", 500);
        List<String> tileEntityTypes = getConfig().getStringList("tile-entity-limiter.types");
        tileEntityLimitTypes = new ArrayList<>();
        for (String type : tileEntityTypes) {
            try {
                // Material.valueOf throws for unknown names. Each bad entry is logged and skipped,
                // and the remaining types still load.
                tileEntityLimitTypes.add(Material.valueOf(type.toUpperCase()));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid tile entity type in config: " + type);
            }
        }
        // Used when the list is empty or every entry was invalid. Arrays.asList gives a fixed-size
        // list, so code that later adds to or removes from tileEntityLimitTypes would throw
        // UnsupportedOperationException.
        if (tileEntityLimitTypes.isEmpty()) {
            tileEntityLimitTypes = Arrays.asList(Material.CHEST, Material.TRAPPED_CHEST, Material.FURNACE,
                    Material.BLAST_FURNACE, Material.SMOKER, Material.HOPPER, Material.DROPPER,
                    Material.DISPENSER, Material.BREWING_STAND, Material.BARREL, Material.SHULKER_BOX);
        }

        spawnerLimitEnabled = getConfig().getBoolean("spawner-limiter.enabled", false);
        spawnerChunkLimit = getConfig().getInt("spawner-limiter.chunk-limit", 8);
        spawnerGlobalLimit = getConfig().getInt("spawner-limiter.global-limit", 100);

        // Piston-spam-limiter config keys.
        pistonLimitEnabled = getConfig().getBoolean("piston-limiter.enabled", false);
        pistonMaxPerMinute = getConfig().getInt("piston-limiter.max-per-minute", 300);
        pistonChunkLimit = getConfig().getInt("piston-limiter.chunk-limit", 5);
        pistonBlockDurationSeconds = getConfig().getInt("piston-limiter.block-duration-seconds", 10);

        // Mob-breed-limiter config keys.
        breedingLimitEnabled = getConfig().getBoolean("breeding-limiter.enabled", false);
        breedingChunkLimit = getConfig().getInt("breeding-limiter.chunk-limit", 20);
        breedingGlobalLimit = getConfig().getInt("breeding-limiter.global-limit", 200);

        loadPacketRateLimiter();

        mobSpawnLimitEnabled = getConfig().getBoolean("optimizations.mob-spawn-limiter.enabled", true);
        hostileMobLimitPer4Chunks = getConfig().getInt("optimizations.mob-spawn-limiter.hostile-limit-per-4-chunks", 30);
        passiveMobLimitPer4Chunks = getConfig().getInt("optimizations.mob-spawn-limiter.passive-limit-per-4-chunks", 20);

        // Per-entity-type caps.
        perTypeMobCapsEnabled = getConfig().getBoolean("optimizations.mob-spawn-limiter.per-type-mob-caps.enabled", false);
        perTypeMobCaps.clear();
        if (getConfig().isConfigurationSection("optimizations.mob-spawn-limiter.per-type-mob-caps.limits")) {
            ConfigurationSection capsSec = getConfig()
                    .getConfigurationSection("optimizations.mob-spawn-limiter.per-type-mob-caps.limits");
            for (String k : capsSec.getKeys(false)) {
                try {
                    EntityType type = EntityType.valueOf(k.toUpperCase());
                    // A missing or non-numeric value yields -1 and is dropped, as is any negative
                    // cap. A cap of 0 is kept and stored.
                    int cap = capsSec.getInt(k, -1);
                    if (cap >= 0)
                        perTypeMobCaps.put(type, cap);
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid entity type in per-type-mob-caps.limits: " + k);
                }
            }
            if (!perTypeMobCaps.isEmpty()) {
                getLogger().info("Per-type mob caps loaded for " + perTypeMobCaps.size() + " entity type(s).");
            }
        }

        // Configurable spawn-reason exempt set.
        spawnLimiterExemptReasons.clear();
        List<String> exemptReasonNames = getConfig()
                .getStringList("optimizations.mob-spawn-limiter.exempt-spawn-reasons");
        // getStringList() returns an empty list both when the key is missing and when it is set to
        // [], so isList() is what tells "absent" apart from "explicitly empty".
        if (exemptReasonNames.isEmpty()
                && !getConfig().isList("optimizations.mob-spawn-limiter.exempt-spawn-reasons")) {
            // Key absent: exempt only CURED.
            spawnLimiterExemptReasons.add(CreatureSpawnEvent.SpawnReason.CURED);
        } else {
            // Explicit list (even if empty) = exactly what the admin wrote.
            for (String r : exemptReasonNames) {
                try {
                    // Names are trimmed and upper-cased to match the enum constants. An invalid
                    // name is logged and skipped without affecting the others.
                    spawnLimiterExemptReasons.add(CreatureSpawnEvent.SpawnReason.valueOf(r.trim().toUpperCase()));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid spawn reason in mob-spawn-limiter.exempt-spawn-reasons: " + r);
                }
            }
        }

        hopperOptimizationEnabled = getConfig().getBoolean("optimizations.hopper-optimization.enabled", true);
        // The config value is in ticks and is stored as milliseconds at 50 ms per tick. Example: 8
        // ticks give 400 ms. The 50L literal makes the product a long.
        hopperTransferCooldownMs = getConfig()
                .getInt("optimizations.hopper-optimization.transfer-cooldown-ticks", 8) * 50L;
        // Cleared on each load so entries recorded before a reload do not carry over.
        lastHopperMove.clear();

        farmLimiterEnabled = getConfig().getBoolean("optimizations.farm-limiter.enabled", true);
        farmMaxHeight = getConfig().getInt("optimizations.farm-limiter.max-height", 3);
        farmLimiterBlocks.clear();
        List<String> farmBlockNames = getConfig().getStringList("optimizations.farm-limiter.blocks");
        // Used both when the key is missing and when the list is empty.
        if (farmBlockNames.isEmpty()) {
            farmBlockNames = Arrays.asList("SUGAR_CANE", "BAMBOO", "CACTUS", "KELP");
        }
        for (String name : farmBlockNames) {
            // Blank and null entries are skipped silently. matchMaterial() returns null for
            // unknown names, which are reported only through the debug log.
            if (name == null || name.trim().isEmpty())
                continue;
            Material mat = Material.matchMaterial(name.trim().toUpperCase());
            if (mat != null) {
                farmLimiterBlocks.add(mat);
            } else {
                debugLog("Farm-Limiter: unknown material '" + name + "' ignored.");
            }
        }

        mobAIOptimizationEnabled = getConfig().getBoolean("optimizations.ai-optimization.enabled", true);
        mobDespawnDistance = getConfig().getDouble("optimizations.ai-optimization.despawn-distance-blocks", 64.0);
        mobAICheckInterval = getConfig().getInt("optimizations.ai-optimization.check-interval-seconds", 30);

        aiOptimizationExcludeNamed = getConfig().getBoolean("optimizations.ai-optimization.exclusions.named", true);
        aiOptimizationExcludeBred = getConfig().getBoolean("optimizations.ai-optimization.exclusions.bred", true);
        aiOptimizationExcludeTagged = getConfig().getBoolean("optimizations.ai-optimization.exclusions.tagged", true);
        aiOptimizationExcludedEntities = getConfig().getStringList("optimizations.ai-optimization.excluded-entities");
        // Only a missing key gets the default exclusions. A key present with an empty list means
        // no exclusions. The default is wrapped in an ArrayList so the upper-casing loop below
        // works on a modifiable list.
        if (!getConfig().contains("optimizations.ai-optimization.excluded-entities")) {
            aiOptimizationExcludedEntities = new ArrayList<>(
                    Arrays.asList("VILLAGER", "WOLF", "IRON_GOLEM", "WANDERING_TRADER"));
        }

        for (ListIterator<String> it = aiOptimizationExcludedEntities.listIterator(); it.hasNext();) {
            it.set(it.next().toUpperCase());
        }

        autoUpdaterEnabled = getConfig().getBoolean("auto-updater.enabled", true);
        autoUpdaterIntervalHours = getConfig().getInt("auto-updater.interval-hours", 2);

        deathItemProtectionEnabled = getConfig().getBoolean("death-item-protection.enabled", true);
        deathItemProtectionDuration = getConfig().getInt("death-item-protection.protection-duration-seconds", 600);

        performanceWarningsEnabled = getConfig().getBoolean("optimizations.performance-warnings.enabled", true);
        tpsWarningThreshold = getConfig().getDouble("optimizations.performance-warnings.tps-threshold", 18.0);
        warningCheckInterval = getConfig().getInt("optimizations.performance-warnings.check-interval-seconds", 60);
        performanceWarningStartupDelay = getConfig()
                .getInt("optimizations.performance-warnings.startup-delay-seconds", 120);

        debugModeEnabled = getConfig().getBoolean("debug-mode", false);
        hideAllCommands = getConfig().getBoolean("hide-all-commands", false);

        broadcastMessagesEnabled = getConfig().getBoolean("messages.broadcast-enabled", true);
        broadcastWorlds = new HashSet<>();
        for (String broadcastWorldName : getConfig().getStringList("messages.broadcast-worlds")) {
            if (broadcastWorldName != null && !broadcastWorldName.trim().isEmpty()) {
                // Entries are trimmed and stored lowercased; blank entries are ignored. An empty
                // set is what results when no world names are given.
                broadcastWorlds.add(broadcastWorldName.trim().toLowerCase(Locale.ROOT));
            }
        }
        countdownUseFormattedTime = getConfig().getBoolean("messages.countdown-use-formatted-time", false);
        // Collected into a set, so duplicate seconds in the list collapse into one entry.
        countdownMessagesAt = getConfig().getIntegerList("countdown-messages-at").stream()
                .collect(Collectors.toSet());

        // Discord webhook + performance report.
        discordWebhookEnabled = getConfig().getBoolean("discord.webhook-enabled", false);
        discordWebhookUrl = sanitizeWebhookUrl(getConfig().getString("discord.webhook-url", ""));
        discordReportEnabled = getConfig().getBoolean("discord.performance-report.enabled", false);
        discordReportInterval = getConfig().getInt("discord.performance-report.interval-seconds", 3600);

        countdownSoundsEnabled = getConfig().getBoolean("sounds.countdown-enabled", true);
        countdownSoundName = getConfig().getString("sounds.countdown-sound", "BLOCK_NOTE_BLOCK_PLING");
        countdownVolume = (float) getConfig().getDouble("sounds.countdown-volume", 1.0);
        countdownPitch = (float) getConfig().getDouble("sounds.countdown-pitch", 1.0);

        successSoundName = getConfig().getString("sounds.success-sound", "ENTITY_PLAYER_LEVELUP");
        successVolume = (float) getConfig().getDouble("sounds.success-volume", 1.0);
        successPitch = (float) getConfig().getDouble("sounds.success-pitch", 1.0);

        // Upper-cased here and checked against MessageLocation further down, where an unknown
        // value falls back to CHAT.
        defaultMessageLocation = getConfig().getString("messages.default-location", "CHAT").toUpperCase();
        // Title timings.
        titleFadeInTicks = getConfig().getInt("messages.title-fade-in-ticks", 10);
        titleStayTicks = getConfig().getInt("messages.title-stay-ticks", 40);
        titleFadeOutTicks = getConfig().getInt("messages.title-fade-out-ticks", 10);

// Liquid-Flow-Limiter: Config
        liquidFlowLimiterEnabled = getConfig().getBoolean("liquid-flow-limiter.enabled", false);
        liquidFlowThreshold = getConfig().getInt("liquid-flow-limiter.threshold-per-second", 500);
        liquidFlowBlockDuration = getConfig().getInt("liquid-flow-limiter.block-duration-seconds", 10);

// Portal-Cooldown: Config
        portalCooldownEnabled = getConfig().getBoolean("portal-cooldown.enabled", false);
        portalCooldownSeconds = getConfig().getInt("portal-cooldown.cooldown-seconds", 10);
        portalCooldownMobs = getConfig().getBoolean("portal-cooldown.mobs-enabled", true);
        portalCooldownPlayers = getConfig().getBoolean("portal-cooldown.players-enabled", false);

        bossBarEnabled = getConfig().getBoolean("bossbar-performance-meter.enabled", false);
        bossBarRefreshInterval = getConfig().getInt("bossbar-performance-meter.refresh-interval-ticks", 40);
        bossBarColor = BarColor.valueOf(getConfig().getString("bossbar-performance-meter.color", "GREEN").toUpperCase());
        bossBarStyle = BarStyle.valueOf(getConfig().getString("bossbar-performance-meter.style", "SOLID").toUpperCase());
        bossBarPermission = getConfig().getString("bossbar-performance-meter.permission", "clearlag.bossbar");

        // Load dynamic color settings for BossBar
        bossBarDynamicColor = getConfig().getBoolean("bossbar-performance-meter.dynamic-color", true);
        // Each color falls back to its own default on an invalid name, so one bad value does not
        // affect the others.
        try {
            bossBarColorGood = BarColor.valueOf(getConfig().getString("bossbar-performance-meter.color-good", "GREEN").toUpperCase());
        } catch (Exception e) {
            bossBarColorGood = BarColor.GREEN;
        }
        try {
            bossBarColorWarning = BarColor.valueOf(getConfig().getString("bossbar-performance-meter.color-warning", "YELLOW").toUpperCase());
        } catch (Exception e) {
            bossBarColorWarning = BarColor.YELLOW;
        }
        try {
            bossBarColorBad = BarColor.valueOf(getConfig().getString("bossbar-performance-meter.color-bad", "RED").toUpperCase());
        } catch (Exception e) {
            bossBarColorBad = BarColor.RED;
        }

        // Lag Snapshots configuration.
        lagSnapshotsEnabled = getConfig().getBoolean("lag-snapshots.enabled", false);
        lagSnapshotTpsThreshold = getConfig().getDouble("lag-snapshots.auto-trigger-tps", 15.0);
        lagSnapshotCooldownSeconds = getConfig().getInt("lag-snapshots.auto-trigger-cooldown-seconds", 300);
        lagSnapshotSaveToFile = getConfig().getBoolean("lag-snapshots.save-to-file", true);

        // The old task and the old bar's viewers are dropped before a new task may start, so a
        // reload never leaves two refresh tasks or stale viewers behind.
        if (bossBarTask != null)
            bossBarTask.cancel();
        if (performanceBossBar != null)
            performanceBossBar.removeAll();
        if (bossBarEnabled)
            startBossBarTask();

        // Reset runtime maps on reload
        worldFlowUpdates.clear();
        blockedFlowWorlds.clear();
        teleportCooldowns.clear();

        // Validate MessageLocation for default setting
        try {
            MessageLocation.valueOf(defaultMessageLocation);
        } catch (Exception e) {
            defaultMessageLocation = "CHAT";
        }

        blockVersionCommand = getConfig().getBoolean("command-blocking.block-version-command", false);
        blockPluginsCommand = getConfig().getBoolean("command-blocking.block-plugins-command", false);
        // Parse blacklisted commands
        List<String> list = getConfig().getStringList("command-blocking.blacklisted-commands");
        blacklistedCommands = new ArrayList<>();
        if (list != null) {
            for (String cmd : list) {
                if (cmd != null && !cmd.trim().isEmpty()) {
                    // Stored trimmed, lowercased and without a leading slash, so "/Plugins "
                    // becomes "plugins". Lookups must normalise the typed command the same way.
                    String clean = cmd.trim().toLowerCase(Locale.ROOT);
                    // Strip a leading slash if the admin included one
                    if (clean.startsWith("/")) {
                        clean = clean.substring(1);
                    }
                    blacklistedCommands.add(clean);
                }
            }
        }

        autoUnloadEnabled = getConfig().getBoolean("auto-unload.enabled", false);
        autoUnloadInterval = getConfig().getInt("auto-unload.check-interval-seconds", 300);
        autoUnloadEntityThreshold = getConfig().getInt("auto-unload.entity-threshold", 250);
        double minPlayerDistance = getConfig().getDouble("auto-unload.min-player-distance", 128.0);
        // Stored squared for comparison with squared distances. Example: 128 blocks gives 16384.
        autoUnloadMinPlayerDistanceSq = minPlayerDistance * minPlayerDistance;
        autoUnloadExcludedWorlds = getConfig().getStringList("auto-unload.excluded-worlds");
        autoUnloadExcludeImportant = getConfig().getBoolean("auto-unload.exclude-important-mobs", true);

        mobStackingEnabled = getConfig().getBoolean("optimizations.mob-stacking.enabled", false);
        stackRadiusH = getConfig().getDouble("optimizations.mob-stacking.stack-radius-horizontal", 8.0);
        stackRadiusV = getConfig().getDouble("optimizations.mob-stacking.stack-radius-vertical", 4.0);
        stackInterval = getConfig().getInt("optimizations.mob-stacking.stack-interval-ticks", 100);
        minStackSize = getConfig().getInt("optimizations.mob-stacking.min-stack-size", 2);
        maxStackSize = getConfig().getInt("optimizations.mob-stacking.max-stack-size", 500);
        stackNameFormat = getConfig().getString("optimizations.mob-stacking.name-format", "&e{type} &fx{count}");
        stackNameVisible = getConfig().getBoolean("optimizations.mob-stacking.name-visible", false);
        mobStackingExcludedMobs = getConfig().getStringList("optimizations.mob-stacking.excluded-mobs");

        // Load stacking specific exclusions
        mobStackingExclusions.put("named", getConfig().getBoolean("optimizations.mob-stacking.exclusions.named", true));
        mobStackingExclusions.put("bred", getConfig().getBoolean("optimizations.mob-stacking.exclusions.bred", true));
        mobStackingExclusions.put("tagged",
                getConfig().getBoolean("optimizations.mob-stacking.exclusions.tagged", true));
        mobStackingExclusions.put("leashed",
                getConfig().getBoolean("optimizations.mob-stacking.exclusions.leashed", true));
        mobStackingExclusions.put("tamed", getConfig().getBoolean("optimizations.mob-stacking.exclusions.tamed", true));

        // Load Stack Filters (minimum stack size per entity type)
        mobStackingFilters.clear();
        if (getConfig().isConfigurationSection("optimizations.mob-stacking.filters")) {
            ConfigurationSection filters = getConfig()
                    .getConfigurationSection("optimizations.mob-stacking.filters");
            for (String key : filters.getKeys(false)) {
                try {
                    // An unknown entity key throws IllegalArgumentException; it is logged and only
                    // that key is skipped.
                    EntityType type = EntityType.valueOf(key.toUpperCase());
                    filters.getInt(key + ".min-stack-size", minStackSize);
                    int val = filters.getInt(key + ".min-stack-size"); // Try to get the new format first
                    if (val <= 0)
                        val = filters.getInt(key); // Fallback to direct key

                    // The stored minimum is decided here. A sub-section reads its min-stack-size
                    // (default minStackSize), a bare integer is used as is, and anything else
                    // falls back to minStackSize. Example: "ZOMBIE: 5" and "ZOMBIE:
                    // {min-stack-size: 5}" both store 5.
                    if (filters.isConfigurationSection(key)) {
                        val = filters.getInt(key + ".min-stack-size", minStackSize);
                    } else if (filters.isInt(key)) {
                        val = filters.getInt(key);
                    } else {
                        val = minStackSize;
                    }
                    mobStackingFilters.put(type, val);
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid entity type in mob stacking filters: " + key);
                }
            }
        }

        antiPhysicsAbuseEnabled = getConfig().getBoolean("optimizations.anti-physics-abuse.enabled", false);
        List<String> blockNames = getConfig().getStringList("optimizations.anti-physics-abuse.block-list");
        physicsBlockList.clear();
        for (String name : blockNames) {
            try {
                // Catching Exception also covers a null entry in addition to unknown names. Each
                // bad entry is logged and skipped.
                physicsBlockList.add(Material.valueOf(name.toUpperCase()));
            } catch (Exception e) {
                getLogger().warning("Invalid material in anti-physics-abuse.block-list: " + name);
            }
        }
        physicsCheckInterval = getConfig().getInt("optimizations.anti-physics-abuse.check-interval-ticks", 10);
        physicsThreshold = getConfig().getInt("optimizations.anti-physics-abuse.threshold", 100);
        physicsAction = getConfig().getString("optimizations.anti-physics-abuse.action", "CONVERT_TO_ITEMS");
        physicsLimitDuration = getConfig().getInt("optimizations.anti-physics-abuse.limit-duration-ticks", 60);

        itemMergeEnabled = getConfig().getBoolean("optimizations.item-merge-optimization.enabled", false);
        itemMergeDelay = getConfig().getInt("optimizations.item-merge-optimization.check-delay-ticks", 1);
        itemMergeRadius = getConfig().getDouble("optimizations.item-merge-optimization.merge-radius", 3.0);
        itemSmartStackingEnabled = getConfig()
                .getBoolean("optimizations.item-merge-optimization.smart-stacking", false);

        // Configurable enforced max stack limit.
        itemMaxStackLimitEnabled = getConfig()
                .getBoolean("optimizations.item-merge-optimization.max-stack-limit.enabled", false);
        itemMaxStackLimit = getConfig().getInt("optimizations.item-merge-optimization.max-stack-limit.max-size", 512);
        itemMergeNameFormat = getConfig().getString("optimizations.item-merge-optimization.name-format",
                "&e{type} &fx{count}");
        itemMergeNameVisible = getConfig().getBoolean("optimizations.item-merge-optimization.name-visible", true);

        removalEffectsEnabled = getConfig().getBoolean("effects.removal-effects.enabled", true);
        removalEffectParticleCount = getConfig().getInt("effects.removal-effects.particle-count", 5);
        try {
            // An invalid particle name falls back to FLAME.
            removalEffectParticle = Particle
                    .valueOf(getConfig().getString("effects.removal-effects.particle", "FLAME").toUpperCase());
        } catch (Exception e) {
            removalEffectParticle = Particle.FLAME;
        }
        try {
            // On any failure the sound becomes null, so code that plays the removal sound must
            // handle a null value.
            removalEffectSound = parseSound(
                    getConfig().getString("effects.removal-effects.sound", "ENTITY_ITEM_PICKUP"));
        } catch (Exception e) {
            removalEffectSound = null;
        }
        removalEffectSoundVolume = (float) getConfig().getDouble("effects.removal-effects.sound-volume", 0.5);
        removalEffectSoundPitch = (float) getConfig().getDouble("effects.removal-effects.sound-pitch", 1.2);
        fireLavaSpreadLimiterEnabled = getConfig().getBoolean("fire-lava-spread-limiter.enabled", false);
        fireLavaMaxSpreadPerTick = getConfig().getInt("fire-lava-spread-limiter.max-spread-per-tick", 20);

        LangManager.loadMessages(this);

        if (debugModeEnabled)
            getLogger().info("Debug mode is enabled.");
        // When the feature is off, the task is cancelled and the field set to null, so a later
        // reload that turns it back on starts from a clean state.
        if (mobAIOptimizationEnabled)
            startMobAIOptimizationTask();
        else if (mobAITask != null) {
            mobAITask.cancel();
            mobAITask = null;
        }
        // The cancel-then-start pattern below keeps exactly one instance of each task across
        // reloads, including when a feature is switched off.
        if (autoUpdaterTask != null)
            autoUpdaterTask.cancel();
        if (autoUpdaterEnabled)
            startAutoUpdaterTask();
        if (warningTask != null)
            warningTask.cancel();
        if (performanceWarningsEnabled)
            startPerformanceWarningTask();
        // Start/stop Discord performance report based on config.
        if (discordReportTask != null)
            discordReportTask.cancel();
        if (discordReportEnabled)
            startDiscordReportTask();
        if (autoUnloadTask != null)
            autoUnloadTask.cancel();
        if (autoUnloadEnabled)
            startAutoUnloadTask();

        // Redstone Fast-Clock Detector
        fastClockDetectorEnabled = getConfig().getBoolean("optimizations.fast-clock-detector.enabled", true);
        fastClockThreshold = getConfig().getInt("optimizations.fast-clock-detector.threshold-per-second", 150);
        fastClockBlockDuration = getConfig().getInt("optimizations.fast-clock-detector.block-duration-seconds", 30);
        fastClockNotifyPlayers = getConfig().getBoolean("optimizations.fast-clock-detector.notify-players", true);
        // Restart the fast-clock task to immediately apply the on/off toggle from reload.
        if (fastClockCheckTask != null)
            fastClockCheckTask.cancel();
        if (fastClockDetectorEnabled)
            startFastClockCheckTask();

        if (mobStackingTask != null)
            mobStackingTask.cancel();
        // Existing stacks are refreshed before the task starts, so the first stacking pass already
        // sees the current name settings.
        if (mobStackingEnabled) {
            // Re-apply the display state of existing stacks so changed name settings
            // take effect immediately.
            refreshActiveMobStackDisplayState();
            startMobStackingTask();
        } else {
            // Stacking is off: dissolve all existing stacks.
            unstackAllActiveMobStacks();
        }

        // Anti-physics-abuse check scheduler
        if (antiPhysicsCheckTask != null)
            antiPhysicsCheckTask.cancel();
        if (antiPhysicsAbuseEnabled)
            startAntiPhysicsCheckTask();

        // Projectile Limiter config + task start/restart
        projectileLimiterEnabled = getConfig().getBoolean("optimizations.projectile-limiter.enabled", false);
        // Config value is in seconds; stored as ticks (×20).
        projectileMaxAgeTicks = getConfig().getInt("optimizations.projectile-limiter.max-age-seconds", 30) * 20;
        projectileLimiterCheckIntervalTicks = getConfig()
                .getInt("optimizations.projectile-limiter.check-interval-seconds", 10) * 20;
        projectileLimiterExcludedTypes = getConfig().getStringList("optimizations.projectile-limiter.excluded-types");
        // Normalize to uppercase for case-insensitive matching.
        for (ListIterator<String> it = projectileLimiterExcludedTypes.listIterator(); it.hasNext();) {
            it.set(it.next().toUpperCase());
        }
        if (projectileLimiterTask != null) {
            projectileLimiterTask.cancel();
            projectileLimiterTask = null;
        }
        if (projectileLimiterEnabled) {
            startProjectileLimiterTask();
            getLogger().info("Projectile Limiter enabled. Max age: " + (projectileMaxAgeTicks / 20) + "s.");
        }

        // Minecart & Boat Limiter config
        vehicleLimiterEnabled = getConfig().getBoolean("vehicle-limiter.enabled", false);
        minecartChunkLimit = getConfig().getInt("vehicle-limiter.minecart.chunk-limit", 20);
        minecartGlobalLimit = getConfig().getInt("vehicle-limiter.minecart.global-limit", 200);
        boatChunkLimit = getConfig().getInt("vehicle-limiter.boat.chunk-limit", 10);
        boatGlobalLimit = getConfig().getInt("vehicle-limiter.boat.global-limit", 100);
        vehicleLimiterExcludedWorlds = getConfig().getStringList("vehicle-limiter.excluded-worlds");
        if (vehicleLimiterEnabled) {
            getLogger().info("Vehicle Limiter enabled. Minecart: " + minecartChunkLimit + "/chunk, "
                    + minecartGlobalLimit + "/world. Boat: " + boatChunkLimit + "/chunk, " + boatGlobalLimit
                    + "/world.");
        }

        // Dispenser/Dropper Spam-Limiter config + task start/restart
        dispenserLimiterEnabled = getConfig().getBoolean("dispenser-limiter.enabled", false);
        dispenserMaxPerSecond = getConfig().getInt("dispenser-limiter.max-per-second", 5);
        // Config value in ticks (20 ticks = 1 second).
        dispenserBlockDurationTicks = getConfig().getInt("dispenser-limiter.block-duration-ticks", 40);
        // Cancel any existing repeating reset task before (re)starting.
        if (dispenserResetTask != null) {
            dispenserResetTask.cancel();
        }
        // Clear stale counts so they don't carry over across a reload.
        dispenserActivationCounts.clear();
        blockedDispensers.clear();
        // Start the reset task only if the feature is active.
        if (dispenserLimiterEnabled) {
            startDispenserResetTask();
            getLogger().info("Dispenser/Dropper Spam-Limiter enabled. Max: " + dispenserMaxPerSecond + "/s.");
        }

        // Per-World Spawn Limits config
        perWorldSpawnLimits = new HashMap<>();
        if (getConfig().isConfigurationSection("optimizations.mob-spawn-limiter.per-world")) {
            ConfigurationSection pwSection = getConfig()
                    .getConfigurationSection("optimizations.mob-spawn-limiter.per-world");
            for (String worldName : pwSection.getKeys(false)) {
                int hostile = pwSection.getInt(worldName + ".hostile-limit-per-4-chunks", -1);
                int passive = pwSection.getInt(worldName + ".passive-limit-per-4-chunks", -1);
                perWorldSpawnLimits.put(worldName, new int[] { hostile, passive });
                debugLog("Per-world spawn limits for '" + worldName + "': hostile=" + hostile + ", passive=" + passive);
            }
            if (!perWorldSpawnLimits.isEmpty()) {
                getLogger().info("Per-world spawn limits loaded for " + perWorldSpawnLimits.size() + " world(s).");
            }
        }

        // Periodic migration-enforcement task config + (re)start.
        mobMigrationEnforcementEnabled = getConfig()
                .getBoolean("optimizations.mob-spawn-limiter.periodic-enforcement.enabled", false);
        mobMigrationEnforcementIntervalSeconds = getConfig()
                .getInt("optimizations.mob-spawn-limiter.periodic-enforcement.check-interval-seconds", 60);
        mobMigrationExcludeNamed = getConfig()
                .getBoolean("optimizations.mob-spawn-limiter.periodic-enforcement.exclusions.named", true);
        mobMigrationExcludeBred = getConfig()
                .getBoolean("optimizations.mob-spawn-limiter.periodic-enforcement.exclusions.bred", true);
        mobMigrationExcludeTagged = getConfig()
                .getBoolean("optimizations.mob-spawn-limiter.periodic-enforcement.exclusions.tagged", true);
        if (mobMigrationEnforcementTask != null) {
            mobMigrationEnforcementTask.cancel();
            mobMigrationEnforcementTask = null;
        }
        // Enforcement runs only when both the spawn limiter and periodic enforcement are enabled.
        // The old task is always cancelled first, so switching either one off stops it on reload.
        if (mobSpawnLimitEnabled && mobMigrationEnforcementEnabled) {
            startMobMigrationEnforcementTask();
            getLogger().info("Mob-Spawn-Limiter periodic enforcement enabled (interval: "
                    + mobMigrationEnforcementIntervalSeconds
                    + "s) - mobs that migrate into a capped area will be trimmed.");
        }

        // WorldGuard Integration
        worldGuardIntegrationEnabled = getConfig().getBoolean("worldguard-integration.enabled", false);
        // Left null when the integration is disabled or the plugin is absent, so every use must
        // check for null.
        worldGuardManager = null; // Reset for reload
        if (worldGuardIntegrationEnabled) {
            if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) {
                Map<String, WorldGuardManager.RegionSettings> regionSettingsMap = new HashMap<>();
                if (getConfig().isConfigurationSection("worldguard-integration.regions")) {
                    ConfigurationSection regionsSection = getConfig()
                            .getConfigurationSection("worldguard-integration.regions");
                    for (String regionId : regionsSection.getKeys(false)) {
                        boolean immune = regionsSection.getBoolean(regionId + ".clear-immune", false);
                        int hostile = regionsSection.getInt(regionId + ".hostile-mob-limit", -1);
                        int passive = regionsSection.getInt(regionId + ".passive-mob-limit", -1);
                        // Region ids are stored lowercased; lookups must lowercase the region id
                        // too.
                        regionSettingsMap.put(regionId.toLowerCase(),
                                new WorldGuardManager.RegionSettings(immune, hostile, passive));
                    }
                }
                worldGuardManager = new WorldGuardManager(regionSettingsMap);
                getLogger().info("WorldGuard integration enabled with " + regionSettingsMap.size()
                        + " configured region(s).");
            } else {
                getLogger().warning("WorldGuard integration is enabled in config but WorldGuard is not installed!");
            }
        }

        // Plugin support hooks.
        if (hookManager == null)
            hookManager = new HookManager();
        hookManager.init();
        if (profilerManager == null)
            profilerManager = new ProfilerManager(this);
        // Log all detected hooks after init() completes.
        String detectedHooks = hookManager.getDetectedPluginsSummary();
        // "none" is the summary text when nothing was detected, and no log line is written in that
        // case.
        if (!detectedHooks.equals("none")) {
            Bukkit.getLogger().info("[ClearLag] Plugin hooks detected: " + detectedHooks);
        }
        List<String> detectedNewSupportedHooks = hookManager.getDetectedNewSupportedPlugins();
        for (String hookName : detectedNewSupportedHooks) {
            Bukkit.getLogger().info("[ClearLag] Hook enabled: " + hookName);
        }
        // Settings from the "hooks.*" config section.
        hookStackerImmuneFromClear = getConfig().getBoolean("hooks.stacker-immune-from-clear", false);
        hookCountStackOnClear = getConfig().getBoolean("hooks.count-stack-on-clear", true);
        hookLmExcludeFromClear = getConfig().getBoolean("hooks.levelledmobs.exclude-from-clear", false);
        hookLmExcludeFromKill = getConfig().getBoolean("hooks.levelledmobs.exclude-from-kill", false);
        hookLmExcludeFromAI = getConfig().getBoolean("hooks.levelledmobs.exclude-from-ai-optimization", true);
        hookLmOnlyClearBelowLevel = getConfig().getInt("hooks.levelledmobs.only-clear-below-level", -1);
        hookExcludeNexoOraxenFromClear = getConfig()
                .getBoolean("hooks.nexo-oraxen.exclude-custom-content-from-clear", true);
        hookExcludeNexoOraxenFromAI = getConfig()
                .getBoolean("hooks.nexo-oraxen.exclude-custom-content-from-ai-optimization", true);
        hookExcludeItemsAdderFromClear = getConfig()
                .getBoolean("hooks.itemsadder.exclude-custom-content-from-clear", true);
        hookExcludeItemsAdderFromAI = getConfig()
                .getBoolean("hooks.itemsadder.exclude-custom-content-from-ai-optimization", true);
        hookMythicExcludeFromClear = getConfig().getBoolean("hooks.mythicmobs.exclude-from-clear", true);
        hookMythicExcludeFromKill = getConfig().getBoolean("hooks.mythicmobs.exclude-from-kill", true);
        hookEliteExcludeFromClear = getConfig().getBoolean("hooks.elitemobs.exclude-from-clear", true);
        hookEliteExcludeFromKill = getConfig().getBoolean("hooks.elitemobs.exclude-from-kill", true);
        // AI-optimization flag for elite bosses.
        hookEliteExcludeFromAI = getConfig().getBoolean("hooks.elitemobs.exclude-from-ai-optimization", true);
        // Immunity flags for NPCs and hologram displays.
        hookCitizensNpcImmune = getConfig().getBoolean("hooks.citizens.npc-immune", true);
        hookFancyNpcsImmune = getConfig().getBoolean("hooks.fancynpcs.npc-immune", true);
        hookShopkeepersImmune = getConfig().getBoolean("hooks.shopkeepers.shopkeeper-immune", true);
        hookDecentHologramsImmune = getConfig().getBoolean("hooks.holograms.decentholograms-immune", true);
        hookHolographicDisplaysImmune = getConfig().getBoolean("hooks.holograms.holographicdisplays-immune", true);
        hookFancyHologramsImmune = getConfig().getBoolean("hooks.holograms.fancyholograms-immune", true);
        hookPluginDisplaysImmune = getConfig().getBoolean("hooks.holograms.plugin-displays-immune", true);
        // Debug flag for hook-exclusion skip messages.
        hookDebugLogSkips = getConfig().getBoolean("hooks.debug-log-skips", false);

        // TPS-based view-distance adjustment.
        if (tpsTracker == null)
            tpsTracker = new TpsTracker();
        // Both managers are created once and keep their instances across reloads; reload()
        // re-applies the settings.
        if (viewDistanceManager == null) {
            viewDistanceManager = new ViewDistanceManager(this, tpsTracker);
        }
        if (viewDistanceManager == null)
            viewDistanceManager = new ViewDistanceManager(this, tpsTracker);
        viewDistanceManager.reload();

        // Per-player view distance, alongside the TPS-based one above.
        if (activityViewDistanceManager == null) {
            activityViewDistanceManager = new ActivityViewDistanceManager(this);
            // Listener registered only once, not on every reload.
            Bukkit.getPluginManager().registerEvents(activityViewDistanceManager, this);
        }
        activityViewDistanceManager.reload();

        // InstaLeafDecay: register or unregister the listener when the setting
        // changes on reload.
        boolean wasInstaLeafDecayEnabled = instaLeafDecayEnabled;
        instaLeafDecayEnabled = getConfig().getBoolean("insta-leaf-decay.enabled", true);
        if (instaLeafDecayEnabled && !wasInstaLeafDecayEnabled) {
            // Feature turned ON via reload - register listener once.
            instaLeafDecayListener = new BlockBreakListener();
            Bukkit.getPluginManager().registerEvents(instaLeafDecayListener, this);
            getLogger().info("InstaLeafDecay feature has been enabled via reload.");
        } else if (!instaLeafDecayEnabled && wasInstaLeafDecayEnabled && instaLeafDecayListener != null) {
            // Feature turned OFF via reload - unregister listener cleanly.
            BlockBreakEvent.getHandlerList().unregister(instaLeafDecayListener);
            LeavesDecayEvent.getHandlerList().unregister(instaLeafDecayListener);
            instaLeafDecayListener = null;
            getLogger().info("InstaLeafDecay feature has been disabled via reload.");
        }

        // Auto-Clear Skip-If-Empty settings.
        skipIfEmptyEnabled = getConfig().getBoolean("auto-clear.skip-if-empty.enabled", false);
        // Clamped to at least 1. A value of 0 or less behaves like 1.
        skipIfEmptyMinEntities = Math.max(1, getConfig().getInt("auto-clear.skip-if-empty.min-entities", 1));
        skipIfEmptySkipCountdown = getConfig().getBoolean("auto-clear.skip-if-empty.skip-countdown", true);
        skipIfEmptySkipClear = getConfig().getBoolean("auto-clear.skip-if-empty.skip-clear", true);
        if (skipIfEmptyEnabled) {
            getLogger().info("Skip-if-empty enabled: auto-clear cycles with fewer than " + skipIfEmptyMinEntities
                    + " clearable entities are " + (skipIfEmptySkipClear ? "skipped" : "still run")
                    + (skipIfEmptySkipCountdown ? " and announce nothing." : "."));
        }

        // Chunk scanner.
        if (chunkScanner == null)
            chunkScanner = new ChunkScanner(this);
        chunkScanner.reload();

        // Villager throttling: listener registered only once.
        if (villagerThrottleManager == null)
            villagerThrottleManager = new VillagerThrottleManager(this);
        // The flag survives reloads and ensures the listener is registered exactly once, while
        // reload() still applies new settings each time.
        if (!villagerThrottleRegistered) {
            Bukkit.getPluginManager().registerEvents(villagerThrottleManager, this);
            villagerThrottleRegistered = true;
        }
        villagerThrottleManager.reload();

        // Anti-crash protection: listener registered only once, since
        // registerEvents() does not prevent duplicates.
        if (antiCrashListener == null)
            antiCrashListener = new AntiCrashListener(this);
        if (!antiCrashListenerRegistered) {
            Bukkit.getPluginManager().registerEvents(antiCrashListener, this);
            antiCrashListenerRegistered = true;
        }
        antiCrashListener.reload();

        // Metrics history tracking.
        if (metricsHistoryManager == null)
            metricsHistoryManager = new MetricsHistoryManager(this);
        metricsHistoryManager.reload();

        getLogger().info("ClearLag configuration reloaded.");
    }

}
