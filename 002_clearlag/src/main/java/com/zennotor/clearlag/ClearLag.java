package com.zennotor.clearlag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main plugin class; onEnable registers this same instance as the /clearlag executor, its tab
 * completer and an event listener.
 */
public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    private static final String INTERNAL_STACK_METADATA = "clearlag_stack_size";
    private static final String INTERNAL_STACK_TAG = "clearlag_internal_stack";
    private static final String SPAWN_REASON_METADATA = "clearlag_spawn_reason";
    /**
     * Auto-clear settings for one world, kept in perWorldClearProfiles under the world's name.
     */
    private static class WorldClearProfile {
        boolean enabled;
        int intervalSeconds;
        boolean clearItems;
        boolean clearEntities;
        boolean useExcludeLists;
        List<String> excludedItems;
        List<String> excludedEntities;
        int maxRemovalsPerCycle;
    }

    public ClearLag plugin;
    public BukkitTask clearTask;

    private enum InternalStackSource {
        NONE,
        METADATA,
        PERSISTENT,
        LEGACY
    }

    /**
     * Immutable pairing of a stack size with the source it was read from.
     */
    private static final class InternalStackInfo {
        private final int size;
        private final InternalStackSource source;

        private InternalStackInfo(int size, InternalStackSource source) {
            this.size = size;
            this.source = source;
        }
    }

    public long lastClearTime = 0;
    public boolean updateAvailable = false;
    private String newVersionString = "";
    private File logFile;
    private YamlConfiguration logConfig;
    private boolean discordWebhookEnabled;
    private String discordWebhookUrl;
    private boolean discordReportEnabled;
    private int discordReportInterval;
    private BukkitTask discordReportTask;
    private final java.util.concurrent.atomic.AtomicInteger entitiesRemovedSinceReport = new java.util.concurrent.atomic.AtomicInteger(0);
    private final java.util.concurrent.atomic.AtomicInteger lastClearItems = new java.util.concurrent.atomic.AtomicInteger(0);
    private final java.util.concurrent.atomic.AtomicInteger lastClearEntities = new java.util.concurrent.atomic.AtomicInteger(0);
    private final java.util.concurrent.atomic.AtomicInteger lastClearTotal = new java.util.concurrent.atomic.AtomicInteger(0);
    private final java.util.concurrent.atomic.AtomicInteger lastUnloadCount = new java.util.concurrent.atomic.AtomicInteger(0);
    public java.util.concurrent.atomic.AtomicInteger autoClearCountdown = new java.util.concurrent.atomic.AtomicInteger(0);
    private String lastClearStats = "No data";
    public boolean autoClearEnabled;
    public int autoClearInterval;
    private boolean clearItems;
    private boolean clearEntities;
    private boolean autoClearUseExcludeLists;
    private List<String> excludedEntities;
    private List<String> excludedItems;
    private List<String> excludedWorlds;
    private boolean redstoneOptimizationEnabled;
    private boolean armorStandLimitEnabled;
    private int armorStandChunkLimit;
    private int armorStandGlobalLimit;
    private boolean itemFrameLimitEnabled;
    private int itemFrameChunkLimit;
    private int itemFrameGlobalLimit;
    private boolean tileEntityLimitEnabled;
    private int tileEntityChunkLimit;
    private int tileEntityGlobalLimit;
    private List<Material> tileEntityLimitTypes;
    private boolean spawnerLimitEnabled;
    private int spawnerChunkLimit;
    private int spawnerGlobalLimit;
    private boolean pistonLimitEnabled;
    private int pistonMaxPerMinute;
    private int pistonChunkLimit;
    private int pistonBlockDurationSeconds;
    private final Map<Chunk, java.util.concurrent.atomic.AtomicInteger> chunkPistonEvents = new ConcurrentHashMap<>();
    private final Map<Chunk, Long> blockedPistonChunks = new ConcurrentHashMap<>();
    private boolean breedingLimitEnabled;
    private int breedingChunkLimit;
    private int breedingGlobalLimit;
    private boolean mobSpawnLimitEnabled;
    private int hostileMobLimitPer4Chunks;
    private int passiveMobLimitPer4Chunks;
    private boolean mobMigrationEnforcementEnabled;
    private int mobMigrationEnforcementIntervalSeconds;
    private boolean mobMigrationExcludeNamed;
    private boolean mobMigrationExcludeBred;
    private boolean mobMigrationExcludeTagged;
    private BukkitTask mobMigrationEnforcementTask;
    private boolean hopperOptimizationEnabled;
    private long hopperTransferCooldownMs;
    private final Map<Location, Long> lastHopperMove = new ConcurrentHashMap<>();
    private boolean farmLimiterEnabled;
    private int farmMaxHeight;
    private final Set<Material> farmLimiterBlocks = new HashSet<>();
    private boolean mobAIOptimizationEnabled;
    private double mobDespawnDistance;
    private int mobAICheckInterval;
    private boolean performanceWarningsEnabled;
    private double tpsWarningThreshold;
    private int warningCheckInterval;
    private int performanceWarningStartupDelay;
    private volatile long lastTpsWarningSentMillis = 0L;
    private boolean debugModeEnabled;
    private boolean hideAllCommands;
    private boolean broadcastMessagesEnabled;
    private Set<String> broadcastWorlds = new HashSet<>();
    private Set<Integer> countdownMessagesAt;
    private boolean autoClearExcludeNamed;
    private boolean autoClearExcludeBred;
    private boolean autoClearExcludeTagged;
    private boolean killMobsExcludeNamed;
    private boolean killMobsExcludeBred;
    private boolean killMobsExcludeTagged;
    private boolean aiOptimizationExcludeNamed;
    private boolean aiOptimizationExcludeBred;
    private boolean aiOptimizationExcludeTagged;
    private List<String> autoClearBypassBred;
    private List<String> killMobsBypassBred;
    private boolean fastClockDetectorEnabled;
    private int fastClockThreshold;
    private int fastClockBlockDuration;
    private boolean fastClockNotifyPlayers;
    private final Map<Chunk, java.util.concurrent.atomic.AtomicInteger> chunkRedstoneActivations = new ConcurrentHashMap<>();
    private final Map<Chunk, Long> blockedRedstoneChunks = new ConcurrentHashMap<>();
    private BukkitTask fastClockCheckTask;
    private int redstoneMaxUpdatesPerTick;
    private final Map<Chunk, long[]> redstoneTickCounts = new ConcurrentHashMap<>();
    private boolean deathItemProtectionEnabled;
    private int deathItemProtectionDuration;
    private boolean blockVersionCommand;
    private boolean blockPluginsCommand;
    private List<String> blacklistedCommands = new ArrayList<>();
    private boolean autoUnloadEnabled;
    private int autoUnloadInterval;
    private int autoUnloadEntityThreshold;
    /**
     * Held as a squared distance, so it compares directly with squared distances; a 64-block
     * radius is 4096.0.
     */
    private double autoUnloadMinPlayerDistanceSq;
    private List<String> autoUnloadExcludedWorlds;
    private boolean autoUnloadExcludeImportant;
    private BukkitTask autoUnloadTask;
    private boolean mobStackingEnabled;
    private double stackRadiusH;
    private double stackRadiusV;
    private int stackInterval;
    private int minStackSize;
    private int maxStackSize;
    private String stackNameFormat;
    private boolean stackNameVisible;
    private List<String> mobStackingExcludedMobs;
    private final Map<String, Boolean> mobStackingExclusions = new HashMap<>();
    private BukkitTask mobStackingTask;
    private boolean antiPhysicsAbuseEnabled;
    private Set<Material> physicsBlockList = new HashSet<>();
    private int physicsCheckInterval;
    private int physicsThreshold;
    private String physicsAction;
    private int physicsLimitDuration;
    private final java.util.concurrent.atomic.AtomicInteger fallingBlockCounter = new java.util.concurrent.atomic.AtomicInteger(0);
    private BukkitTask antiPhysicsCheckTask;
    private volatile boolean physicsLimited = false;
    private long physicsLimitEndTime = 0;
    private boolean itemMergeEnabled;
    private int itemMergeDelay;
    private double itemMergeRadius;
    private boolean itemSmartStackingEnabled;
    private boolean itemMaxStackLimitEnabled;
    private int itemMaxStackLimit;
    private String itemMergeNameFormat;
    private boolean itemMergeNameVisible;
    private boolean liquidFlowLimiterEnabled;
    private int liquidFlowThreshold;
    private int liquidFlowBlockDuration;
    private final Map<World, java.util.concurrent.atomic.AtomicInteger> worldFlowUpdates = new ConcurrentHashMap<>();
    private final Map<World, Long> blockedFlowWorlds = new ConcurrentHashMap<>();
    private boolean portalCooldownEnabled;
    private int portalCooldownSeconds;
    private boolean portalCooldownMobs;
    private boolean portalCooldownPlayers;
    private final Map<java.util.UUID, Long> teleportCooldowns = new ConcurrentHashMap<>();
    private boolean bossBarEnabled;
    private int bossBarRefreshInterval;
    private BarColor bossBarColor;
    private BarStyle bossBarStyle;
    private String bossBarPermission;
    private boolean bossBarDynamicColor;
    private BarColor bossBarColorGood;
    private BarColor bossBarColorWarning;
    private BarColor bossBarColorBad;
    private BossBar performanceBossBar;
    private BukkitTask bossBarTask;
    private boolean lagSnapshotsEnabled;
    private double lagSnapshotTpsThreshold;
    private int lagSnapshotCooldownSeconds;
    private boolean lagSnapshotSaveToFile;
    private long lastLagSnapshotTime = 0L;
    private Map<Chunk, Map<EntityType, Integer>> chunkEntityCounts;
    private Map<EntityType, Integer> globalEntityCounts;
    private List<Double> tpsHistory;
    private List<Double> msptHistory;
    private List<Double> cpuHistory;
    private List<Double> ramHistory;
    private final AtomicReference<Double> cachedCpuLoad = new AtomicReference<>(-1.0);
    private final int HISTORY_SIZE = 7200;
    private final Map<Location, Long> lastRedstoneUpdate = new ConcurrentHashMap<>();
    /**
     * 50 ms is one tick at the normal 20 ticks per second.
     */
    private final long REDSTONE_COOLDOWN_MS = 50L;
    private boolean projectileLimiterEnabled;
    private int projectileMaxAgeTicks;
    private int projectileLimiterCheckIntervalTicks;
    private List<String> projectileLimiterExcludedTypes;
    private BukkitTask projectileLimiterTask;
    private boolean vehicleLimiterEnabled;
    private int minecartChunkLimit;
    private int minecartGlobalLimit;
    private int boatChunkLimit;
    private int boatGlobalLimit;
    private List<String> vehicleLimiterExcludedWorlds;
    private Map<String, int[]> perWorldSpawnLimits = new HashMap<>();
    private boolean perTypeMobCapsEnabled;
    private Map<EntityType, Integer> perTypeMobCaps = new HashMap<>();
    private final java.util.Set<CreatureSpawnEvent.SpawnReason> spawnLimiterExemptReasons = java.util.EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
    private boolean dispenserLimiterEnabled;
    private int dispenserMaxPerSecond;
    private int dispenserBlockDurationTicks;
    private final Map<String, java.util.concurrent.atomic.AtomicInteger> dispenserActivationCounts = new ConcurrentHashMap<>();
    private final Map<String, Long> blockedDispensers = new ConcurrentHashMap<>();
    private BukkitTask dispenserResetTask;
    private boolean worldGuardIntegrationEnabled;
    private WorldGuardManager worldGuardManager;
    private HookManager hookManager;
    private boolean hookStackerImmuneFromClear, hookCountStackOnClear;
    private boolean hookLmExcludeFromClear, hookLmExcludeFromKill, hookLmExcludeFromAI;
    private int hookLmOnlyClearBelowLevel;
    private boolean hookExcludeNexoOraxenFromClear, hookExcludeNexoOraxenFromAI;
    private boolean hookExcludeItemsAdderFromClear, hookExcludeItemsAdderFromAI;
    private boolean hookMythicExcludeFromClear, hookMythicExcludeFromKill;
    private boolean hookEliteExcludeFromClear, hookEliteExcludeFromKill, hookEliteExcludeFromAI;
    private boolean hookCitizensNpcImmune, hookFancyNpcsImmune, hookShopkeepersImmune;
    private boolean hookDecentHologramsImmune, hookHolographicDisplaysImmune, hookFancyHologramsImmune, hookPluginDisplaysImmune;
    private boolean hookDebugLogSkips;
    private boolean timeRulesEnabled;
    private int timeRulesDayStartTick;
    private int timeRulesNightStartTick;
    private boolean timeRulesEventModeEnabled;
    private boolean timeRulesDayClearItems, timeRulesDayClearEntities;
    private double timeRulesDayRemovalMultiplier;
    private boolean timeRulesNightClearItems, timeRulesNightClearEntities;
    private double timeRulesNightRemovalMultiplier;
    private boolean timeRulesEventClearItems, timeRulesEventClearEntities;
    private double timeRulesEventRemovalMultiplier;
    private boolean perWorldProfilesEnabled;
    private final Map<String, WorldClearProfile> perWorldClearProfiles = new HashMap<>();
    private final Map<String, Long> perWorldLastAutoClear = new ConcurrentHashMap<>();
    private boolean recentActivityProtectionEnabled;
    private int recentActivityProtectionWindowSeconds;
    /**
     * Squared radius as well; a 16-block radius is 256.0.
     */
    private double recentActivityProtectionRadiusSq;
    private final Map<java.util.UUID, Long> mobLastPlayerCheck = new ConcurrentHashMap<>();
    private BukkitTask mobAITask;
    private BukkitTask warningTask;
    /**
     * ConcurrentHashMap rejects null keys and values, so each entry here must hold a real Boolean;
     * the same holds for the other per-player maps.
     */
    private Map<UUID, Boolean> playerMessagesEnabled = new ConcurrentHashMap<>();
    private File playerDataFile;
    private YamlConfiguration playerDataConfig;
    private Object packetRateManager;
    private ActivityViewDistanceManager activityViewDistanceManager;
    private ProfilerManager profilerManager;
    private Map<EntityType, Integer> mobStackingFilters = new HashMap<>();
    private boolean instaLeafDecayEnabled;
    private Listener instaLeafDecayListener = null;
    private List<String> aiOptimizationExcludedEntities;
    public TpsTracker tpsTracker;
    private boolean autoUpdaterEnabled;
    private int autoUpdaterIntervalHours;
    private BukkitTask autoUpdaterTask;
    private TpsTracker TpsTracker;
    private ViewDistanceManager viewDistanceManager;
    private String countdownSoundName;
    private float countdownVolume;
    private float countdownPitch;
    private boolean countdownSoundsEnabled;
    private String successSoundName;
    private float successVolume;
    private float successPitch;
    private String defaultMessageLocation;
    private NamespacedKey internalStackSizeKey;
    private NamespacedKey spawnReasonKey;
    private boolean countdownUseFormattedTime;
    private int titleFadeInTicks;
    private int titleStayTicks;
    private int titleFadeOutTicks;

    public enum MessageLocation {
        CHAT,
        TITLE,
        ACTIONBAR
    }

    private Map<UUID, Boolean> playerSoundsEnabled = new ConcurrentHashMap<>();
    private Map<UUID, MessageLocation> playerMessageLocations = new ConcurrentHashMap<>();

    private boolean removalEffectsEnabled;
    private Particle removalEffectParticle;
    private int removalEffectParticleCount;
    private Sound removalEffectSound;
    private float removalEffectSoundVolume;
    private float removalEffectSoundPitch;

    private boolean fireLavaSpreadLimiterEnabled;
    private int fireLavaMaxSpreadPerTick;
    private final java.util.concurrent.atomic.AtomicInteger fireLavaSpreadCount = new java.util.concurrent.atomic.AtomicInteger(0);

    private boolean skipIfEmptyEnabled;
    private int skipIfEmptyMinEntities;
    private boolean skipIfEmptySkipCountdown;
    private boolean skipIfEmptySkipClear;
    private final java.util.concurrent.atomic.AtomicInteger skippedCycles = new java.util.concurrent.atomic.AtomicInteger(0);
    private ChunkScanner chunkScanner;
    private VillagerThrottleManager villagerThrottleManager;
    private AntiCrashListener antiCrashListener;
    private MetricsHistoryManager metricsHistoryManager;

    private boolean antiCrashListenerRegistered;
    private boolean villagerThrottleRegistered;

    static final class ClearPreview {
        final Map<String, Integer> byLabel = new HashMap<>();
        final Map<String, Integer> byWorld = new HashMap<>();
        int matched;
        int items;
        int entities;
        int total;
        /**
         * -1 turns off the limit checked by reachedLimit.
         */
        int stopAfter = -1;

        /**
         * Only matched, byLabel and byWorld change here; items, entities and total are left for
         * the caller to fill. Dropped items are labelled by material, so a dirt drop and a stone
         * drop count as "ITEM(DIRT)" and "ITEM(STONE)", while every other entity shares one label
         * per entity type.
         */
        void record(Entity entity) {
            matched++;
            String label;
            if (entity instanceof Item && ((Item) entity).getItemStack() != null) {
                label = "ITEM(" + ((Item) entity).getItemStack().getType().name() + ")";
            } else {
                label = entity.getType().name();
            }
            byLabel.merge(label, 1, Integer::sum);
            byWorld.merge(entity.getWorld().getName(), 1, Integer::sum);
        }

        /**
         * A stopAfter of -1 means no limit. With stopAfter 3 this turns true after the third
         * record; with 0 it is already true before anything is recorded.
         */
        boolean reachedLimit() {
            return stopAfter >= 0 && matched >= stopAfter;
        }
    }

    @Override
    public void onEnable() {
        plugin = this;

        // These keys are created before anything else because restoreItemStacksOnStartup and the
        // stack handling read persistent data through them. Persistent values outlive restarts, so
        // renaming "internal_stack_size" or "spawn_reason" leaves data stored under the old name
        // unread.
        internalStackSizeKey = new org.bukkit.NamespacedKey(this, "internal_stack_size");
        spawnReasonKey = new org.bukkit.NamespacedKey(this, "spawn_reason");

        LangManager.loadMessages(this);
        // bStats plugin id
        int pluginId = 0;
        Metrics metrics = new Metrics(this, pluginId);

        saveDefaultConfig();
        // loadConfig must run after saveDefaultConfig, so a first start reads the bundled
        // defaults. It must also run before every later check in this method, because the flags
        // read below (instaLeafDecayEnabled, autoClearEnabled, mobAIOptimizationEnabled,
        // performanceWarningsEnabled and the rest) are only set by it.
        loadConfig();
        // Each sample walks every entity in every loaded world; players are left out of this
        // count.
        metrics.addCustomChart(new Metrics.SingleLineChart("total_entities_on_server", () -> {
            int count = 0;
            for (World w : Bukkit.getWorlds()) {
                for (Entity e : w.getEntities()) {
                    if (!(e instanceof Player)) {
                        count++;
                    }
                }
            }
            return count;
        }));
        // Counts only dropped item entities, across all loaded worlds.
        metrics.addCustomChart(new Metrics.SingleLineChart("total_dropped_items_on_server", () -> {
            int count = 0;
            for (World w : Bukkit.getWorlds()) {
                for (Entity e : w.getEntities()) {
                    if (e instanceof Item) {
                        count++;
                    }
                }
            }
            return count;
        }));

        lastClearTime = System.currentTimeMillis();
        checkForUpdates();
        logFile = new File(getDataFolder(), "log.yml");
        if (!logFile.exists()) {
            try {
                // If creation fails, the error is logged and enabling carries on; the file is
                // still loaded below.
                logFile.createNewFile();

            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create log.yml file!", e);
            }
        }
        logConfig = YamlConfiguration.loadConfiguration(logFile);

        // The empty list is only set in memory here; nothing is written to log.yml at this point.
        if (!logConfig.contains("logs")) {
            logConfig.set("logs", new ArrayList<String>());
        }

        playerDataFile = new File(getDataFolder(), "playerdata.yml");
        if (!playerDataFile.exists()) {
            try {
                playerDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create playerdata.yml file!", e);
            }
        }
        playerDataConfig = YamlConfiguration.loadConfiguration(playerDataFile);
        loadPlayerPreferences();

        createReadmeFile();

        // Only log output depends on LuckPerms here; nothing in this method switches permission
        // handling.
        if (Bukkit.getPluginManager()
                .getPlugin("LuckPerms") != null) {
            getLogger().warning("Luckperms detected! Running in advanced permission mode.");
        } else {
            getLogger()
                    .warning("No Luckperms found! Running in normal permission mode (OP only except togglemessages command).");
            getLogger()
                    .warning("If you want to have advanced permissions, please download LuckPerms from luckperms.net");
        }
        // getCommand returns null when "clearlag" is not declared in plugin.yml, and these calls
        // would then throw.
        getCommand("clearlag").setExecutor(this);
        getCommand("clearlag").setAliases(Arrays.asList("cl"));
        getCommand("clearlag").setTabCompleter(this);
        Bukkit.getPluginManager()
                .registerEvents(this, this);

        tpsTracker = new TpsTracker();
        // Starts at once with a period of one tick, so the tracker runs on every server tick.
        tpsTracker.runTaskTimer(this, 0L, 1L);

        // Defaults to true when the key is absent; in this method the flag only produces a log
        // line.
        if (getConfig().getBoolean("dynamic-view-distance.enabled", true)) {
            getLogger().info("Dynamic View Distance enabled.");
        }

        // Defaults to true, so the explosion listener is registered unless the key is set to
        // false.
        if (getConfig().getBoolean("optimizations.tnt-no-drops", true)) {
            Bukkit.getPluginManager().registerEvents(new ExplosionListener(), this);
            getLogger().info("Explosion optimization enabled.");
        }

        // instaLeafDecayListener stays null when the feature is off.
        if (instaLeafDecayEnabled) {
            instaLeafDecayListener = new BlockBreakListener();
            Bukkit.getPluginManager().registerEvents(instaLeafDecayListener, this);
            getLogger().info("InstaLeafDecay feature is enabled.");
        }

        // These maps and lists are created after loadConfig and after this class is registered as
        // a listener, but before the auto-clear and monitoring tasks start.
        chunkEntityCounts = new ConcurrentHashMap<>();
        globalEntityCounts = new ConcurrentHashMap<>();
        // Seeded with 0 so lookups for armor stands and item frames find a value instead of null
        // before the first count is taken.
        for (EntityType type : Arrays.asList(EntityType.ARMOR_STAND, EntityType.ITEM_FRAME)) {
            globalEntityCounts.put(type, 0);
        }
        // The synchronized wrapper locks each single call only; iterating over one of these lists
        // still needs a synchronized block on that list.
        tpsHistory = Collections.synchronizedList(new ArrayList<>());
        msptHistory = Collections.synchronizedList(new ArrayList<>());
        cpuHistory = Collections.synchronizedList(new ArrayList<>());
        ramHistory = Collections.synchronizedList(new ArrayList<>());
        if (autoClearEnabled) {
            startAutoClearTask();
            getLogger().info("Auto-Clear is enabled and starts every " + autoClearInterval + " seconds.");
        }

        startPerformanceMonitoringTask();
        if (mobAIOptimizationEnabled) {
            getLogger().info("Mob AI Optimization is enabled.");
        }

        if (performanceWarningsEnabled) {
            getLogger().info("Performance Warnings are enabled.");
        }
        if (discordReportEnabled) {
            getLogger().info("Discord Performance Reports are enabled.");
        }
        if (autoUnloadEnabled) {
            getLogger().info("Auto-Unload for laggy chunks is enabled.");
        }
        if (mobStackingEnabled) {
            getLogger().info("Mob Stacking is enabled.");
        }
        if (antiPhysicsAbuseEnabled) {
            getLogger().info("Anti-Physics-Abuse is enabled.");
        }
        if (Bukkit.getPluginManager()
                .getPlugin("PlaceholderAPI") != null) {
            new ClearLagExpansion(this).register();
            getLogger().info("PlaceholderAPI Expansion for ClearLag registered!");
        } else {
            getLogger().warning("PlaceholderAPI not found! ClearLag placeholders will not work.");
        }

        // Reset the fire/lava spread counter every tick
        new BukkitRunnable() {
            @Override
            public void run() {
                fireLavaSpreadCount.set(0);
            }
        }.runTaskTimer(this, 1L, 1L);

        // Runs last, once the config, the stack keys and the listeners are all in place.
        restoreItemStacksOnStartup();

        getLogger().info("ClearLag has been successfully enabled!");
    }

}
