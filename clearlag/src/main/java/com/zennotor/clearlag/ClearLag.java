/*
 * Runs a server plugin that removes, merges, stacks and throttles entities and block activity, and
 * reports performance. onEnable sets up keys, messages and the scheduler layer, then loadConfig
 * reads the settings and restarts most repeating tasks and managers, the same path a reload takes;
 * onDisable cancels them and writes merged item counts back. Clears go through performClear, whose
 * checks end in removeForLagClear firing an EntityRemoveEvent that listeners can veto; a
 * ClearPreview turns that pass into a dry run. Stack counts live in metadata, a persistent key and
 * a custom name. Most limiters pair a counting event handler with a timer that checks, clears and
 * sets expiry times.
 */
package com.zennotor.clearlag;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import com.zennotor.clearlag.scheduler.PlatformScheduler;

import me.minebuilders.clearlag.events.EntityRemoveEvent;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SingleLineChart;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {
    /**
     * Metadata key for the real count of an oversized item drop or a stacked mob. Metadata lives
     * only in memory, so the same count is also written under internalStackSizeKey in the
     * persistent data container, and the readers check metadata first and fall back to that copy.
     */
    private static final String INTERNAL_STACK_METADATA = "clearlag_stack_size";
    /**
     * Scoreboard tag added whenever a stack count is stored on an entity and removed whenever that
     * stored state is cleared.
     */
    private static final String INTERNAL_STACK_TAG = "clearlag_internal_stack";
    /**
     * Metadata key holding the name of the spawn reason recorded by storeSpawnReason;
     * isSpawnerSpawned reads it first and then the persistent copy under spawnReasonKey, which is
     * kept across restarts.
     */
    private static final String SPAWN_REASON_METADATA = "clearlag_spawn_reason";

    /**
     * Per-world override of the auto-clear settings, built by loadPerWorldClearProfiles from the
     * config and by the worldprofiles command; buildAutoClearContext copies it over the global
     * values. An intervalSeconds of zero or below removes the per-world time gate, and a negative
     * maxRemovalsPerCycle means no cap on removals in that world.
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

    // Plugin instance
    public ClearLag plugin;
    /**
     * Handle of the auto-clear timer; startAutoClearTask cancels the previous one before replacing
     * it, and the reload command cancels and nulls it when auto-clear is switched off.
     */
    public BukkitTask clearTask;

    /**
     * Where resolveInternalStackInfo found a mob's stack count, tried in the order METADATA,
     * PERSISTENT, LEGACY; NONE means the entity is treated as a single mob.
     * debugClearClassification prints this source for entities a clear handles as stacks.
     */
    private enum InternalStackSource {
        NONE,
        METADATA,
        PERSISTENT,
        LEGACY
    }

    /**
     * Immutable result of a stack lookup: size 1 with source NONE stands for an unstacked entity,
     * and any size above 1 marks an internal stack whose whole count is credited when the entity
     * is removed.
     */
    private static final class InternalStackInfo {
        private final int size;
        private final InternalStackSource source;

        private InternalStackInfo(int size, InternalStackSource source) {
            this.size = size;
            this.source = source;
        }
    }

    /**
     * Epoch millis of the last auto-clear cycle; also reset when onEnable runs and whenever the
     * auto-clear task is started again.
     */
    public long lastClearTime = 0;

    // Update variables
    public boolean updateAvailable = false;
    /**
     * Latest remote version number shown in update notices; empty until an update check finds a
     * difference.
     */
    private String newVersionString = "";
    /**
     * log.yml in the data folder; writeToLog appends a timestamped line to its "logs" list and
     * saves the whole file on each call.
     */
    private File logFile;
    private YamlConfiguration logConfig;

    // --- Class Fields & Instances ---
    private boolean discordWebhookEnabled;
    /**
     * Webhook address after sanitizeWebhookUrl has trimmed it and stripped surrounding quotes; an
     * empty value makes sendJsonToDiscord return without sending.
     */
    private String discordWebhookUrl;
    private boolean discordReportEnabled;
    private int discordReportInterval;
    /**
     * Handle of the periodic webhook report task, cancelled and restarted by loadConfig.
     */
    private BukkitTask discordReportTask;
    /**
     * Running total of entities removed by real clears; the report task reads it with
     * getAndSet(0), so each report shows the removals since the previous one and none are counted
     * twice.
     */
    private final java.util.concurrent.atomic.AtomicInteger entitiesRemovedSinceReport = new java.util.concurrent.atomic.AtomicInteger(0);

    // Statistics
    private final java.util.concurrent.atomic.AtomicInteger lastClearItems = new java.util.concurrent.atomic.AtomicInteger(0);
    private final java.util.concurrent.atomic.AtomicInteger lastClearEntities = new java.util.concurrent.atomic.AtomicInteger(0);
    private final java.util.concurrent.atomic.AtomicInteger lastClearTotal = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Number of chunks the most recent auto-unload pass unloaded.
     */
    private final java.util.concurrent.atomic.AtomicInteger lastUnloadCount = new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * Seconds left before the next auto-clear. The clear task lowers it by one per real second
     * while it is positive and runs the clear on the step where it is zero or below, then resets
     * it to autoClearInterval; the nextclear command reports a clear in progress while it sits at
     * zero.
     */
    public java.util.concurrent.atomic.AtomicInteger autoClearCountdown = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Human-readable summary of the last real clear; "No data" until the first one finishes.
     */
    private String lastClearStats = "No data";

    // Config: Auto Clear
    public boolean autoClearEnabled;
    /**
     * Auto-clear period in seconds; it is also the default interval for per-world profiles that
     * set none.
     */
    public int autoClearInterval;

    /** Whether "all" clears include dropped items. */
    private boolean clearItems;
    /**
     * Whether auto clears and per-world defaults remove non-item entities; the "all" scope of the
     * clear command does not consult it.
     */
    private boolean clearEntities;
    /**
     * True makes the item and entity lists exclude what they name; false turns them into lists of
     * the only things an auto clear removes.
     */
    private boolean autoClearUseExcludeLists;
    /**
     * Upper-cased entity type names from auto-clear.excluded-entities, compared against EntityType
     * names; the AI optimisation task also skips these types while exclude-list mode is on.
     */
    private List<String> excludedEntities;
    /**
     * Upper-cased material names from auto-clear.excluded-items, compared against the material of
     * each dropped stack.
     */
    private List<String> excludedItems;
    /**
     * Lower-cased world names skipped by auto clears and by the AI optimisation task; manual clear
     * scopes ignore this list.
     */
    private List<String> excludedWorlds;

    // Config fuer Redstone und Entity Limiter
    private boolean redstoneOptimizationEnabled;
    /**
     * Armor stand and item frame limits: a per-chunk limit counted in the spawning entity's chunk
     * and a global limit counted across that entity's world, both checked by checkLimitReached.
     */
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
    /**
     * Block materials whose placement is limited; loadConfig falls back to a built-in list of
     * container blocks when none of the configured names parse.
     */
    private List<Material> tileEntityLimitTypes;

    // Config: Spawner Limiter
    private boolean spawnerLimitEnabled;
    /**
     * Limits on mob spawner blocks present; once reached, spawns with reason SPAWNER are
     * cancelled.
     */
    private int spawnerChunkLimit;
    private int spawnerGlobalLimit;

    // Config: Piston Limiter
    private boolean pistonLimitEnabled;
    private int pistonMaxPerMinute;
    /**
     * Piston extensions allowed in one chunk before the chunk is blocked.
     */
    private int pistonChunkLimit;
    private int pistonBlockDurationSeconds;
    /**
     * Piston extensions per chunk since the chunk was last unblocked; it is not reset on a timer,
     * only when a block expires or the chunk unloads.
     */
    private final Map<Chunk, java.util.concurrent.atomic.AtomicInteger> chunkPistonEvents = new ConcurrentHashMap<>();
    /**
     * Chunk to epoch millis at which its piston block ends.
     */
    private final Map<Chunk, Long> blockedPistonChunks = new ConcurrentHashMap<>();

    // Config: Breeding Limiter
    private boolean breedingLimitEnabled;
    /**
     * Breeding is refused once breedable entities in the child's chunk, or in all worlds, reach
     * these limits.
     */
    private int breedingChunkLimit;
    private int breedingGlobalLimit;

    // Config: Mob Spawn Limiter
    private boolean mobSpawnLimitEnabled;
    /**
     * Maximum hostile mobs counted across the 3×3 chunk area centred on a spawning mob's chunk; a
     * negative value turns the check off. Per-world and region values can replace it.
     */
    private int hostileMobLimitPer4Chunks;
    /**
     * Same limit for passive mobs, meaning every non-player living entity that isHostile does not
     * list.
     */
    private int passiveMobLimitPer4Chunks;
    /**
     * Periodic trimming of mobs that wandered into an area above its cap, using the same limits as
     * the spawn check.
     */
    private boolean mobMigrationEnforcementEnabled;
    private int mobMigrationEnforcementIntervalSeconds;
    private boolean mobMigrationExcludeNamed;
    private boolean mobMigrationExcludeBred;
    private boolean mobMigrationExcludeTagged;
    private BukkitTask mobMigrationEnforcementTask;

    // Config: Hopper Optimization
    private boolean hopperOptimizationEnabled;
    /**
     * Minimum gap in milliseconds between two transfers out of one hopper, converted from the
     * configured ticks at 50 ms per tick.
     */
    private long hopperTransferCooldownMs;

    /**
     * Last transfer time per source hopper location; pruned of stale entries once it grows past
     * 10,000 entries.
     */
    private final Map<Location, Long> lastHopperMove = new ConcurrentHashMap<>();

    // Config: Farm Limiter
    private boolean farmLimiterEnabled;
    /**
     * Tallest column a growing farm block may reach; zero or below disables the farm limiter.
     */
    private int farmMaxHeight;
    /**
     * Materials whose growth is capped; loadConfig fills in sugar cane, bamboo, cactus and kelp
     * when the configured list is empty.
     */
    private final Set<Material> farmLimiterBlocks = new HashSet<>();

    // Config: Mob AI Optimization
    private boolean mobAIOptimizationEnabled;
    /**
     * Mobs farther than this many blocks from every player in their world are removed by the AI
     * task; the comparison is done on squared distances.
     */
    private double mobDespawnDistance;
    /**
     * Seconds between runs of the AI optimisation task.
     */
    private int mobAICheckInterval;

    // Config: Performance Warnings
    private boolean performanceWarningsEnabled;
    /**
     * A TPS reading below this value triggers a performance warning.
     */
    private double tpsWarningThreshold;
    private int warningCheckInterval;
    /**
     * Seconds after the warning task starts before its first check.
     */
    private int performanceWarningStartupDelay;
    /**
     * Time of the last TPS warning, used to keep warnings at least five seconds apart.
     */
    private volatile long lastTpsWarningSentMillis = 0L;

    // Config: General
    private boolean debugModeEnabled;
    /**
     * When true, tab completion drops the toggle subcommands for senders without their
     * permissions.
     */
    private boolean hideAllCommands;

    // Config: Messages
    private boolean broadcastMessagesEnabled;
    /**
     * Lower-cased names of worlds whose players receive broadcasts; an empty set means every
     * world.
     */
    private Set<String> broadcastWorlds = new HashSet<>();
    /**
     * Countdown values, in seconds, at which a warning is broadcast before an auto clear.
     */
    private Set<Integer> countdownMessagesAt;
    /**
     * Auto-clear exclusions for named, breedable and "clearlag_exclude"-tagged mobs, applied
     * through excludedMobReason.
     */
    private boolean autoClearExcludeNamed;
    private boolean autoClearExcludeBred;
    private boolean autoClearExcludeTagged;

    // Config: Kill Mobs
    private boolean killMobsExcludeNamed;
    private boolean killMobsExcludeBred;
    private boolean killMobsExcludeTagged;
    /**
     * Same switches for the AI optimisation task, whose bred check has no bypass list or spawner
     * exception.
     */
    private boolean aiOptimizationExcludeNamed;
    private boolean aiOptimizationExcludeBred;
    private boolean aiOptimizationExcludeTagged;
    /**
     * Upper-cased breedable types that auto clears still remove while the bred exclusion is on.
     */
    private List<String> autoClearBypassBred;
    /**
     * Upper-cased breedable types the killmobs command still removes while its bred exclusion is
     * on.
     */
    private List<String> killMobsBypassBred;

    // Clock Detector variables
    private boolean fastClockDetectorEnabled;
    private int fastClockThreshold;
    private int fastClockBlockDuration;
    private boolean fastClockNotifyPlayers;

    /**
     * Redstone events per chunk since the last detector run; the detector reads and clears it once
     * a second.
     */
    private final Map<Chunk, java.util.concurrent.atomic.AtomicInteger> chunkRedstoneActivations = new ConcurrentHashMap<>();

    /**
     * Chunk to epoch millis at which its redstone freeze ends.
     */
    private final Map<Chunk, Long> blockedRedstoneChunks = new ConcurrentHashMap<>();
    private BukkitTask fastClockCheckTask;
    /**
     * Redstone events allowed per chunk within a single game tick; zero or below disables this
     * cap.
     */
    private int redstoneMaxUpdatesPerTick;

    /**
     * Per-chunk pair of {game time, events counted in that tick}; the count restarts whenever the
     * stored game time differs from the current one.
     */
    private final Map<Chunk, long[]> redstoneTickCounts = new ConcurrentHashMap<>();

    // Config: Death Item Protection
    private boolean deathItemProtectionEnabled;

    /** Protection time for death drops in seconds; -1 protects them indefinitely. */
    private int deathItemProtectionDuration;

    // Config: Command Blocking
    private boolean blockVersionCommand;
    /**
     * Hides and blocks the plugins command and its aliases for players who are neither operators
     * nor bypass holders.
     */
    private boolean blockPluginsCommand;
    /**
     * Lower-cased command names without a leading slash; a listed name also matches the part after
     * any namespace prefix a player types.
     */
    private List<String> blacklistedCommands = new ArrayList<>();

    // --- Автоматика (шедулер) ---
    private boolean autoUnloadEnabled;
    /**
     * Seconds between auto-unload scans.
     */
    private int autoUnloadInterval;

    // Auto Unload variables
    private int autoUnloadEntityThreshold;

    /**
     * Square of the minimum player distance for unloading; zero turns the player-nearby check off.
     */
    private double autoUnloadMinPlayerDistanceSq;
    /**
     * World names skipped by the auto-unload scan, matched case-sensitively.
     */
    private List<String> autoUnloadExcludedWorlds;
    /**
     * When true, a chunk holding any mob the auto-clear exclusions protect is not unloaded.
     */
    private boolean autoUnloadExcludeImportant;
    private BukkitTask autoUnloadTask;

    // Mob Stacking
    private boolean mobStackingEnabled;
    /**
     * Horizontal half-width of the box searched around a mob when gathering a stack.
     */
    private double stackRadiusH;
    /**
     * Vertical half-height of that search box.
     */
    private double stackRadiusV;
    /**
     * Ticks between stacking passes; used as both the first delay and the period.
     */
    private int stackInterval;
    /**
     * Fewest mobs needed to form a stack, unless a per-type filter sets another value.
     */
    private int minStackSize;
    /**
     * Largest size one stack may take; extra mobs found nearby stay separate.
     */
    private int maxStackSize;
    /**
     * Stack name with {type} and {count} placeholders; the legacy count recovery parses names back
     * using this same format.
     */
    private String stackNameFormat;
    private boolean stackNameVisible;
    /**
     * Entity type names that never stack, compared case-sensitively against EntityType names.
     */
    private List<String> mobStackingExcludedMobs;

    /**
     * Keys named, bred, tagged, leashed and tamed; isStackable treats a missing key as true.
     */
    private final Map<String, Boolean> mobStackingExclusions = new HashMap<>();
    private BukkitTask mobStackingTask;

    // Config: Anti Physics Abuse
    private boolean antiPhysicsAbuseEnabled;
    /**
     * Falling-block materials watched by the anti-physics check.
     */
    private Set<Material> physicsBlockList = new HashSet<>();
    private int physicsCheckInterval;
    private int physicsThreshold;
    /**
     * CONVERT_TO_ITEMS drops one item in place of each new falling block during a limit; LIMIT
     * only cancels it.
     */
    private String physicsAction;
    private int physicsLimitDuration;
    /**
     * Watched falling blocks spawned since the last physics check; taken and reset by that check.
     */
    private final java.util.concurrent.atomic.AtomicInteger fallingBlockCounter = new java.util.concurrent.atomic.AtomicInteger(0);
    private BukkitTask antiPhysicsCheckTask;
    /**
     * True while a physics limit is active; set and cleared by the check task and read by
     * onEntitySpawn.
     */
    private volatile boolean physicsLimited = false;
    /**
     * Epoch millis at which the current physics limit lapses.
     */
    private long physicsLimitEndTime = 0;

    // Config: Item Merge Optimization
    private boolean itemMergeEnabled;
    /**
     * Ticks after a drop spawns before nearby similar drops are merged into it; zero or less
     * merges at once.
     */
    private int itemMergeDelay;
    /**
     * Half-size of the box searched around the new drop.
     */
    private double itemMergeRadius;
    /**
     * Lets merges pass the material's normal stack size, the extra count being stored on one
     * physical item.
     */
    private boolean itemSmartStackingEnabled;
    /**
     * A fixed cap that replaces the material's stack size while enabled.
     */
    private boolean itemMaxStackLimitEnabled;
    private int itemMaxStackLimit;
    private String itemMergeNameFormat;
    private boolean itemMergeNameVisible;

    // Liquid Flow Limiter variables
    private boolean liquidFlowLimiterEnabled;
    /**
     * Flow events allowed per world within one second before flow is blocked.
     */
    private int liquidFlowThreshold;
    private int liquidFlowBlockDuration;
    /**
     * Flow events per world since the last check; the check clears it once a second.
     */
    private final Map<World, java.util.concurrent.atomic.AtomicInteger> worldFlowUpdates = new ConcurrentHashMap<>();
    /**
     * World to epoch millis at which its flow block ends.
     */
    private final Map<World, Long> blockedFlowWorlds = new ConcurrentHashMap<>();
    private BukkitTask liquidFlowCheckTask;

    // Portal Cooldown variables
    private boolean portalCooldownEnabled;
    private int portalCooldownSeconds;
    private boolean portalCooldownMobs;
    private boolean portalCooldownPlayers;

    /**
     * Entity UUID to epoch millis before which portal use is refused; entries are replaced on
     * later uses and dropped as a whole on reload.
     */
    private final Map<java.util.UUID, Long> teleportCooldowns = new ConcurrentHashMap<>();
    private boolean bossBarEnabled;
    private int bossBarRefreshInterval;
    private BarColor bossBarColor;
    private BarStyle bossBarStyle;
    private String bossBarPermission;
    /**
     * When true the bar colour follows TPS: the good colour at 18 or more, the warning colour at
     * 15 or more, the bad colour below.
     */
    private boolean bossBarDynamicColor;
    private BarColor bossBarColorGood;
    private BarColor bossBarColorWarning;
    private BarColor bossBarColorBad;

    // Advanced Features
    private BossBar performanceBossBar;
    private BukkitTask bossBarTask;
    private boolean lagSnapshotsEnabled;
    /**
     * Lag snapshots are taken automatically when a per-second TPS sample drops below this value,
     * at most once per cooldown.
     */
    private double lagSnapshotTpsThreshold;
    private int lagSnapshotCooldownSeconds;
    private boolean lagSnapshotSaveToFile;
    private long lastLagSnapshotTime = 0L;

    // Entity counts
    private Map<Chunk, Map<EntityType, Integer>> chunkEntityCounts;
    /**
     * Server-wide totals of those counts, seeded with zero for both types in onEnable.
     */
    private Map<EntityType, Integer> globalEntityCounts;
    /**
     * One sample per second from the monitoring task, capped at HISTORY_SIZE entries by dropping
     * the oldest; synchronized lists, and getAverage copies them under their lock, since the
     * report task reads tpsHistory off the main thread.
     */
    private List<Double> tpsHistory;
    private List<Double> msptHistory;
    private List<Double> cpuHistory;
    private List<Double> ramHistory;

    // CPU Load Cache
    private final AtomicReference<Double> cachedCpuLoad = new AtomicReference<>(-1.0);
    /**
     * 7200 samples at one per second hold two hours of history.
     */
    private final int HISTORY_SIZE = 7200;
    private final Map<Location, Long> lastRedstoneUpdate = new ConcurrentHashMap<>();

    private final long REDSTONE_COOLDOWN_MS = 50L;
    private boolean projectileLimiterEnabled;
    /**
     * Maximum projectile age in ticks, converted from seconds at 20 ticks per second.
     */
    private int projectileMaxAgeTicks;
    /**
     * Ticks between projectile checks, converted the same way.
     */
    private int projectileLimiterCheckIntervalTicks;
    /**
     * Upper-cased projectile type names the limiter leaves alone.
     */
    private List<String> projectileLimiterExcludedTypes;
    private BukkitTask projectileLimiterTask;
    private boolean vehicleLimiterEnabled;
    /**
     * Minecart and boat limits per chunk and per world; a negative limit disables that check.
     */
    private int minecartChunkLimit;
    private int minecartGlobalLimit;
    private int boatChunkLimit;
    private int boatGlobalLimit;
    /**
     * World names skipped by the vehicle limiter, matched case-sensitively.
     */
    private List<String> vehicleLimiterExcludedWorlds;

    /**
     * World name to {hostile, passive} limits; -1 in either slot keeps the global value for that
     * category.
     */
    private Map<String, int[]> perWorldSpawnLimits = new HashMap<>();
    private boolean perTypeMobCapsEnabled;
    /**
     * Entity type to the largest number allowed across all worlds; only caps of zero or more are
     * stored.
     */
    private Map<EntityType, Integer> perTypeMobCaps = new HashMap<>();
    /**
     * Spawn reasons the mob limiter ignores entirely; CURED alone when the config key is absent.
     */
    private final java.util.Set<CreatureSpawnEvent.SpawnReason> spawnLimiterExemptReasons = java.util.EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);

    // Dispenser-/Dropper-Limiter
    private boolean dispenserLimiterEnabled;
    /**
     * Activations allowed per dispenser or dropper within one second.
     */
    private int dispenserMaxPerSecond;
    private int dispenserBlockDurationTicks;
    /**
     * Activations per block since the last reset; keys are "world:x:y:z", and the reset task
     * clears them every second, so each count covers at most one second.
     */
    private final Map<String, java.util.concurrent.atomic.AtomicInteger> dispenserActivationCounts = new ConcurrentHashMap<>();
    /**
     * Same key to epoch millis at which the block may fire again.
     */
    private final Map<String, Long> blockedDispensers = new ConcurrentHashMap<>();
    private BukkitTask dispenserResetTask;
    private boolean worldGuardIntegrationEnabled;
    /**
     * Region-based clear immunity and spawn limits; null when the integration is off or the region
     * plugin is missing.
     */
    private WorldGuardManager worldGuardManager;

    // Hook / integration settings
    private HookManager hookManager;
    /** Skip externally stacked entities in clear sweeps. */
    private boolean hookStackerImmuneFromClear;

    /** When an externally stacked entity is removed, count its whole stack size in the removed total. */
    private boolean hookCountStackOnClear;
    /** Skip LevelledMobs-leveled mobs in clear sweeps. */
    private boolean hookLmExcludeFromClear;
    private boolean hookLmExcludeFromKill;
    private boolean hookLmExcludeFromAI;

    /** Skip LevelledMobs mobs at/above this level in sweeps; negative disables. */
    private int hookLmOnlyClearBelowLevel;
    /**
     * Per-hook exclusion switches read by isEntityProtectedByHooks and the item checks.
     */
    private boolean hookExcludeNexoOraxenFromClear, hookExcludeNexoOraxenFromAI;
    private boolean hookExcludeItemsAdderFromClear, hookExcludeItemsAdderFromAI;
    private boolean hookMythicExcludeFromClear, hookMythicExcludeFromKill;
    private boolean hookEliteExcludeFromClear, hookEliteExcludeFromKill, hookEliteExcludeFromAI;
    private boolean hookCitizensNpcImmune, hookFancyNpcsImmune, hookShopkeepersImmune;
    private boolean hookDecentHologramsImmune, hookHolographicDisplaysImmune, hookFancyHologramsImmune, hookPluginDisplaysImmune;

    /** When true, log each hook-based skip with type/world/coords for diagnostics. */
    private boolean hookDebugLogSkips;
    /**
     * Time rules replace the auto-clear item and entity switches and scale the per-world removal
     * cap by day, night or event mode.
     */
    private boolean timeRulesEnabled;
    /**
     * Day runs from this tick up to the night start tick, wrapping past the end of the day cycle
     * when it is the larger of the two.
     */
    private int timeRulesDayStartTick;
    private int timeRulesNightStartTick;
    private boolean timeRulesEventModeEnabled;
    private boolean timeRulesDayClearItems, timeRulesDayClearEntities;
    private double timeRulesDayRemovalMultiplier;
    private boolean timeRulesNightClearItems, timeRulesNightClearEntities;
    private double timeRulesNightRemovalMultiplier;
    private boolean timeRulesEventClearItems, timeRulesEventClearEntities;
    private double timeRulesEventRemovalMultiplier;
    /**
     * Turns WorldClearProfile lookups on in buildAutoClearContext.
     */
    private boolean perWorldProfilesEnabled;
    /**
     * Lower-cased world name to its profile.
     */
    private final Map<String, WorldClearProfile> perWorldClearProfiles = new HashMap<>();

    /** Last per-world auto-clear completion, keyed by lowercase world name (epoch millis). */
    private final Map<String, Long> perWorldLastAutoClear = new ConcurrentHashMap<>();
    /**
     * Protects young drops that lie near a player during auto clears.
     */
    private boolean recentActivityProtectionEnabled;
    /**
     * Drops older than this many seconds lose that protection.
     */
    private int recentActivityProtectionWindowSeconds;

    /**
     * Squared protection radius, compared against squared distances.
     */
    private double recentActivityProtectionRadiusSq;
    private final Map<java.util.UUID, Long> mobLastPlayerCheck = new ConcurrentHashMap<>();
    private BukkitTask mobAITask;
    private BukkitTask warningTask;

    /**
     * Player UUID to chat-message toggle; a missing entry means messages are on.
     */
    private Map<UUID, Boolean> playerMessagesEnabled = new ConcurrentHashMap<>();
    /**
     * playerdata.yml, which holds only preferences that differ from the defaults.
     */
    private File playerDataFile;
    private YamlConfiguration playerDataConfig;

    // Packet Rate Limiter
    private Object packetRateManager;
    private ActivityViewDistanceManager activityViewDistanceManager;
    private ProfilerManager profilerManager;

    // Использование фильтров для образования стеков
    private Map<EntityType, Integer> mobStackingFilters = new HashMap<>();
    private boolean instaLeafDecayEnabled;
    /**
     * Leaf-decay listener registered when the feature is switched on, kept so it can be
     * unregistered later.
     */
    private Listener instaLeafDecayListener = null;
    /**
     * Upper-cased types the AI optimisation task never removes.
     */
    private List<String> aiOptimizationExcludedEntities;
    /**
     * Tick-rate tracker created by loadConfig and scheduled every tick from onEnable; also handed
     * to the view distance manager.
     */
    public TpsTracker tpsTracker;

    // Auto-Updater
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
    /**
     * Upper-case MessageLocation name used for players with no stored choice; reset to CHAT if it
     * names no constant.
     */
    private String defaultMessageLocation;

    // Item merging optimization
    private NamespacedKey internalStackSizeKey;
    /**
     * Persistent key under which the spawn reason name is kept.
     */
    private NamespacedKey spawnReasonKey;
    /**
     * When true, countdown messages use the long form from formatExtendedTime for {time} instead
     * of bare seconds.
     */
    private boolean countdownUseFormattedTime;

    // Title durations in game ticks
    private int titleFadeInTicks;
    private int titleStayTicks;
    private int titleFadeOutTicks;

    // Per-Player Message Location
    public enum MessageLocation {
        CHAT,
        TITLE,
        ACTIONBAR
    }

    // Per-Player Sound Preference
    private Map<UUID, Boolean> playerSoundsEnabled = new ConcurrentHashMap<>();
    /**
     * Player UUID to chosen message location; a missing entry means defaultMessageLocation.
     */
    private Map<UUID, MessageLocation> playerMessageLocations = new ConcurrentHashMap<>();

    // Removal effects
    private boolean removalEffectsEnabled;
    /**
     * Particle and sound played at an entity's position when removeWithEffects removes it; a null
     * particle or sound is skipped.
     */
    private Particle removalEffectParticle;
    private int removalEffectParticleCount;
    private Sound removalEffectSound;
    private float removalEffectSoundVolume;
    private float removalEffectSoundPitch;

    // Fire/lava spread limiter
    private boolean fireLavaSpreadLimiterEnabled;
    /**
     * Fire and lava spreads share one per-tick counter; events beyond this number within one tick
     * are cancelled.
     */
    private int fireLavaMaxSpreadPerTick;
    /**
     * Reset to zero every tick by a timer started in onEnable.
     */
    private final java.util.concurrent.atomic.AtomicInteger fireLavaSpreadCount = new java.util.concurrent.atomic.AtomicInteger(0);
    private boolean skipIfEmptyEnabled;
    /**
     * Skip-if-empty: when fewer than this many entities would be cleared, the countdown broadcasts
     * and/or the clear itself are suppressed.
     */
    private int skipIfEmptyMinEntities;
    private boolean skipIfEmptySkipCountdown;
    private boolean skipIfEmptySkipClear;
    /**
     * Cycles skipped so far, shown in debug output.
     */
    private final java.util.concurrent.atomic.AtomicInteger skippedCycles = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Runs the chunk scans used by auto-unload and the chunkfinder command.
     */
    private ChunkScanner chunkScanner;
    private VillagerThrottleManager villagerThrottleManager;
    private AntiCrashListener antiCrashListener;

    /** Metrics history store (may be null). */
    private MetricsHistoryManager metricsHistoryManager;
    /**
     * registerEvents does not stop a listener being registered twice, so these flags keep repeated
     * loadConfig calls from adding a second registration.
     */
    private boolean antiCrashListenerRegistered;
    private boolean villagerThrottleRegistered;
    private RestartManager restartManager;
    private XpOrbMergeManager xpOrbMergeManager;

    /**
     * Collects the results of a dry-run clear, keyed by label and by world, for sendClearPreview
     * and hasClearWork.
     */
    static final class ClearPreview {
        /** Per-label match count; keys look like "ZOMBIE" or "ITEM(COBBLESTONE)". */
        final Map<String, Integer> byLabel = new HashMap<>();
        /** Per-world match count, keyed by world name. */
        final Map<String, Integer> byWorld = new HashMap<>();
        /**
         * matched counts entities recorded, one per entity; items, entities and total are the
         * stack-aware sums copied in at the end of the pass, so a single drop holding 64 blocks
         * gives matched 1 and items 64.
         */
        int matched;
        int items;
        int entities;
        int total;
        /** Stop the dry-run scan after this many matches; negative = unlimited. */
        int stopAfter = -1;

        /**
         * Counts one matched entity; drops are labelled with their material so different kinds of
         * drop are told apart.
         */
        void record(Entity entity) {
            matched++;
            String label;
            if (entity instanceof Item item && item.getItemStack() != null) {
                label = "ITEM(" + item.getItemStack().getType().name() + ")";
            } else {
                label = entity.getType().name();
            }
            byLabel.merge(label, 1, Integer::sum);
            byWorld.merge(entity.getWorld().getName(), 1, Integer::sum);
        }

        /**
         * True once a limited dry run has matched as many entities as asked; a stopAfter of 3
         * stops right after the third match, and a negative one never stops.
         */
        boolean reachedLimit() {
            return stopAfter >= 0 && matched >= stopAfter;
        }
    }

    /**
     * Settings resolved for one world in one auto pass, built by buildAutoClearContext and read by
     * performClear.
     */
    private static class AutoClearContext {
        boolean clearItems;
        boolean clearEntities;
        boolean useExcludeLists;
        List<String> itemList;
        List<String> entityList;
        int maxRemovalsPerCycle;
    }

    // --- Поиск "лагающих" чанков ---
    /** Snapshot of a chunk's entity counts. */
    static class ChunkData implements Comparable<ChunkData> {
        final String worldName;
        final int x, z;
        final int entityCount;
        final int itemCount;
        final int mobCount;
        final Chunk chunk;

        /**
         * Counts are taken once here, so later code reads the live chunk where current numbers
         * matter. Items are Item entities; mobs are all other living entities except players,
         * which includes armor stands.
         */
        ChunkData(Chunk chunk) {
            this.chunk = chunk;
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();

            Entity[] entities = chunk.getEntities();
            int items = 0;
            int mobs = 0;
            for (Entity e : entities) {
                if (e instanceof Item) {
                    items++;
                } else if (e instanceof LivingEntity && !(e instanceof Player)) {
                    mobs++;
                }
            }

            this.entityCount = entities.length;
            this.itemCount = items;
            this.mobCount = mobs;
        }

        /**
         * Arguments are reversed so sorting runs from most to fewest entities; a chunk with 30
         * sorts before one with 10.
         */
        @Override
        public int compareTo(ChunkData other) {
            return Integer.compare(other.entityCount, this.entityCount);
        }
    }

    /**
     * Order matters here: the stack keys exist before anything reads stack state, loadConfig
     * creates the tracker and managers before they are scheduled or used, and the entity-count
     * maps and history lists are created before the tasks that write to them.
     */
    @Override
    public void onEnable() {
        plugin = this;

        // Created before loadConfig, whose reload paths such as refreshActiveMobStackDisplayState
        // read stack state through these keys.
        internalStackSizeKey = new org.bukkit.NamespacedKey(this, "internal_stack_size");
        spawnReasonKey = new org.bukkit.NamespacedKey(this, "spawn_reason");

        // Messages are loaded before anything can send one; loadConfig loads them again
        // afterwards.
        LangManager.loadMessages(this);
        // bStats plugin id
        int pluginId = 0;
        Metrics metrics = new Metrics(this, pluginId);

        // The scheduler layer comes first: RestartManager schedules through it in loadConfig.
        PlatformScheduler.init(this);
        // Copies the bundled config only when no file exists yet; loadConfig repeats the call.
        saveDefaultConfig();
        loadConfig();
        // The chart value is computed when the metrics service collects it, counting non-player
        // entities across all worlds at that moment.
        metrics.addCustomChart(new SingleLineChart("total_entities_on_server", () -> {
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
        metrics.addCustomChart(new SingleLineChart("total_dropped_items_on_server", () -> {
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
        // Runs after loadConfig so autoUpdaterEnabled is already known; the request itself runs
        // asynchronously.
        checkForUpdates();
        logFile = new File(getDataFolder(), "log.yml");
        // A failed create is only logged; loading then proceeds against whatever file exists.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();

            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create log.yml file!", e);
            }
        }
        logConfig = YamlConfiguration.loadConfiguration(logFile);

        // Guarantees writeToLog finds a list to append to.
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
        // Needs defaultMessageLocation, which loadConfig has already set and validated.
        loadPlayerPreferences();

        createReadmeFile();

        // Only logs which permission mode applies; the permission checks in this class are the
        // same either way.
        if (Bukkit.getPluginManager()
                .getPlugin("LuckPerms") != null) {
            getLogger().warning("Luckperms detected! Running in advanced permission mode.");
        } else {
            getLogger()
                    .warning("No Luckperms found! Running in normal permission mode (OP only except togglemessages command).");
            getLogger()
                    .warning("If you want to have advanced permissions, please download LuckPerms from luckperms.net");
        }
        // The same object handles the command, its cl alias and tab completion.
        getCommand("clearlag").setExecutor(this);
        getCommand("clearlag").setAliases(Arrays.asList("cl"));
        getCommand("clearlag").setTabCompleter(this);
        Bukkit.getPluginManager()
                .registerEvents(this, this);

        // tpsTracker is created inside loadConfig, which has run by now; it is scheduled to run
        // every tick.
        tpsTracker.runTaskTimer(this, 0L, 1L);

        if (getConfig().getBoolean("dynamic-view-distance.enabled", true)) {
            getLogger().info("Dynamic View Distance enabled.");
        }

        // Registered once here; a reload does not add or remove it.
        if (getConfig().getBoolean("optimizations.tnt-no-drops", true)) {
            Bukkit.getPluginManager().registerEvents(new ExplosionListener(), this);
            getLogger().info("Explosion optimization enabled.");
        }

        if (instaLeafDecayEnabled) {
            getLogger().info("InstaLeafDecay feature is enabled.");
        }

        // Armor stand and item frame totals start at zero and grow through initializeChunkCounts
        // and the increment methods.
        chunkEntityCounts = new ConcurrentHashMap<>();
        globalEntityCounts = new ConcurrentHashMap<>();
        for (EntityType type : Arrays.asList(EntityType.ARMOR_STAND, EntityType.ITEM_FRAME)) {
            globalEntityCounts.put(type, 0);
        }
        // Synchronized lists because the report task reads tpsHistory asynchronously while the
        // monitor task appends on the main thread.
        tpsHistory = Collections.synchronizedList(new ArrayList<>());
        msptHistory = Collections.synchronizedList(new ArrayList<>());
        cpuHistory = Collections.synchronizedList(new ArrayList<>());
        ramHistory = Collections.synchronizedList(new ArrayList<>());
        // Only started here when enabled; the reload command starts or cancels it afterwards.
        if (autoClearEnabled) {
            startAutoClearTask();
            getLogger().info("Auto-Clear is enabled and starts every " + autoClearInterval + " seconds.");
        }

        // Started whatever the config says; it also starts the CPU sampler.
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
        // Registers the placeholder expansion only when the placeholder plugin is present.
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

        // Re-applies stored stack state to drops already in the world one second later, when
        // merging is on.
        restoreItemStacksOnStartup();

        getLogger().info("ClearLag has been successfully enabled!");
    }

    /**
     * Merged item counts are written back first, while the drops still exist, then tasks and
     * managers are stopped and player preferences saved.
     */
    @Override
    public void onDisable() {
        // After this, each merged drop carries its real count as a plain stack amount and no
        // stored state.
        restoreItemStacksOnDisable();
        if (clearTask != null) clearTask.cancel();
        if (mobAITask != null) mobAITask.cancel();
        if (warningTask != null) warningTask.cancel();
        if (discordReportTask != null) discordReportTask.cancel();
        if (fastClockCheckTask != null) fastClockCheckTask.cancel();
        if (liquidFlowCheckTask != null) liquidFlowCheckTask.cancel();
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
        if (bossBarTask != null) bossBarTask.cancel();
        if (performanceBossBar != null) performanceBossBar.removeAll();

        if (instaLeafDecayListener != null) {
            instaLeafDecayListener = null;
        }

        if (villagerThrottleManager != null) {
            villagerThrottleManager.shutdown();
        }
        if (restartManager != null) {
            restartManager.shutdown();
        }
        if (xpOrbMergeManager != null) {
            xpOrbMergeManager.shutdown();
        }
        if (metricsHistoryManager != null) {
            metricsHistoryManager.shutdown();
        }
        // Saves the toggles so they persist across restarts.
        savePlayerPreferences();
        if (activityViewDistanceManager != null) {
            activityViewDistanceManager.disable();
        }
        // Cancels tasks scheduled through the platform scheduler layer.
        PlatformScheduler.cancelAll();

        getLogger().info("ClearLag has been disabled!");
    }

    // Creates the README.md file
    private void createReadmeFile() {
        File readmeFile = new File(getDataFolder(), "README.md");
        if (!readmeFile.exists()) {
            // try-with-resources closes the writer even if a write throws.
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
     * Reads stored toggles into the maps. Missing values fall back to enabled and to
     * defaultMessageLocation, and an unknown location name falls back to the default too.
     */
    private void loadPlayerPreferences() {
        if (playerDataConfig.contains("players")) {
            // Each key under players is a UUID string.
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
                // valueOf throws for names other than CHAT, TITLE and ACTIONBAR, and the catch
                // stores the default instead.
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
     * Writes only values that differ from the defaults: enabled flags and the default location are
     * removed with set(null), and a player left with no keys is removed entirely. A player who
     * only muted sounds ends up with just sounds-enabled: false.
     */
    private void savePlayerPreferences() {
        // Guards calls made before onEnable loaded the file.
        if (playerDataConfig == null) return;

        // Alle UUIDs sammeln, die irgendeine Einstellung haben
        Set<UUID> allPlayers = new HashSet<>();
        allPlayers.addAll(playerMessagesEnabled.keySet());
        allPlayers.addAll(playerSoundsEnabled.keySet());
        allPlayers.addAll(playerMessageLocations.keySet());
        // defaultMessageLocation was validated in loadConfig, so valueOf accepts it.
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
        
        // A failed save is logged and the in-memory maps stay as they are.
        try {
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
     * Adds keys present in the bundled config but missing from the user's file, keeping every
     * existing value, and saves only when something was added.
     */
    private void manageConfigUpdate() {
        File configFile = new File(getDataFolder(), "config.yml");
        if (!configFile.exists()) return;

        YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);
        YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8)
        );

        boolean changed = false;

        // Iterate over every key in the default config
        for (String key : defaultConfig.getKeys(true)) {
            // The deep key list also contains section paths, so a missing section is copied whole
            // and its children are then already present when their turn comes.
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
     * Reads config.yml from disk afresh, so it reports on the file as it is now rather than on
     * loaded settings. Type checks cover only keys present in both files; unknown keys are looked
     * for only in the sections named below.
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

        // Keys missing from the user file are skipped here; manageConfigUpdate has already filled
        // them in during loadConfig.
        for (String key : defaultConfig.getKeys(true)) {
            if (!currentConfig.contains(key)) {
                continue;
            }

            Object expected = defaultConfig.get(key);
            Object actual = currentConfig.get(key);

            // Compatible kinds are numbers with numbers, booleans with booleans, strings, lists
            // and sections; see isCompatibleConfigValue.
            if (!isCompatibleConfigValue(expected, actual)) {
                warnings.add("Path '" + key + "' has wrong format. Expected " + describeValueType(expected) + " but found " + describeValueType(actual) + ".");
            }
        }

        // null checks the top level; each nested section named here is checked one level deep.
        validateUnknownKeysInSection(currentConfig, defaultConfig, null, warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "auto-clear", warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "auto-clear.exclusions", warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "kill-mobs.exclusions", warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "optimizations.ai-optimization", warnings);
        validateUnknownKeysInSection(currentConfig, defaultConfig, "optimizations.ai-optimization.exclusions", warnings);

        // The bypass lists must hold breedable types, since only Breedable mobs reach the bypass
        // check in excludedMobReason.
        validateEntityTypeList(currentConfig, "auto-clear.excluded-entities", warnings, false);
        validateEntityTypeList(currentConfig, "auto-clear.exclusions.bypass-bred", warnings, true);
        validateEntityTypeList(currentConfig, "kill-mobs.exclusions.bypass-bred", warnings, true);
        validateEntityTypeList(currentConfig, "optimizations.ai-optimization.excluded-entities", warnings, false);
        validateEntityTypeList(currentConfig, "optimizations.mob-stacking.excluded-mobs", warnings, false);
        validateEntityTypeList(currentConfig, "optimizations.projectile-limiter.excluded-types", warnings, false);
        validateEntityTypeList(currentConfig, "villager-optimization.entities", warnings, false);

        validateMaterialList(currentConfig, "auto-clear.excluded-items", warnings);
        validateMaterialList(currentConfig, "optimizations.anti-physics-abuse.block-list", warnings);

        // Parsing with a null default returns null for an unrecognised action, which becomes a
        // warning.
        if (currentConfig.contains("anti-crash-items.action")) {
            String antiCrashAction = String.valueOf(currentConfig.get("anti-crash-items.action"));
            if (AntiCrashListener.Action.parse(antiCrashAction, null) == null) {
                warnings.add("anti-crash-items.action is '" + antiCrashAction + "', expected one of: strip, cancel, log-only.");
            }
        }

        if (currentConfig.getBoolean("villager-optimization.enabled", false)
                && currentConfig.getDouble("villager-optimization.activation-radius", 48d) <= 0.0) {
            warnings.add("villager-optimization.activation-radius must be greater than 0.");
        }

        // Logical checks on the auto-clear switches, read with their own defaults.
        boolean autoEnabled = currentConfig.getBoolean("auto-clear.enabled", true);
        boolean autoClearItems = currentConfig.getBoolean("auto-clear.clear-items", true);
        boolean autoClearEntities = currentConfig.getBoolean("auto-clear.clear-entities", false);
        boolean useExcludeLists = currentConfig.getBoolean("auto-clear.use-exclude-lists", true);

        if (autoEnabled && !autoClearItems && !autoClearEntities) {
            warnings.add("auto-clear is enabled, but both auto-clear.clear-items and auto-clear.clear-entities are false.");
        }

        // With use-exclude-lists off the lists name what gets cleared, so two empty lists leave
        // auto clears nothing to remove.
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
     * Null on either side counts as compatible. Any Number matches any Number, so 5 and 5.0 agree;
     * other values must share the class of the default value.
     */
    private boolean isCompatibleConfigValue(Object expected, Object actual) {
        if (expected == null || actual == null) {
            return true;
        }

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

        return expected.getClass().isInstance(actual);
    }

    /**
     * Names the kind of a value for warning text.
     */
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
     * Compares only the direct children of the section; a null sectionPath means the top level,
     * and a section missing on either side is skipped.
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

    /**
     * Warns when the path is not a list, or when an entry is neither an EntityType name (any case)
     * nor an accepted custom name; with mustBeBreedable it also warns for types whose class is not
     * Breedable. Blank entries are ignored.
     */
    private void validateEntityTypeList(YamlConfiguration config, String path, List<String> warnings, boolean mustBeBreedable) {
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

            EntityType type;
            try {
                type = EntityType.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ex) {
                if (isAcceptedCustomEntityType(value)) {
                    continue;
                }
                warnings.add("Unknown entity type '" + value + "' in '" + path + "'.");
                continue;
            }

            if (mustBeBreedable) {
                Class<? extends org.bukkit.entity.Entity> entityClass = type.getEntityClass();
                if (entityClass == null || !org.bukkit.entity.Breedable.class.isAssignableFrom(entityClass)) {
                    warnings.add("Entity type '" + value + "' in '" + path + "' is valid but not breedable.");
                }
            }
        }
    }

    /**
     * The one name accepted even when EntityType.valueOf rejects it; the clear and kill code also
     * match it by name.
     */
    private boolean isAcceptedCustomEntityType(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(java.util.Locale.ROOT);
        return normalized.equals("COPPER_GOLEM");
    }

    /**
     * Same check as the entity list, against Material names.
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

    // Config-Reader
    public void loadConfig() {
        saveDefaultConfig();
        // Runs before reloadConfig so the in-memory config includes any keys just added.
        manageConfigUpdate();
        reloadConfig();
        // Warnings are logged but do not stop loading; the reads below fall back to their
        // defaults.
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

        // Lower-cased for case-insensitive world matching in performClear and the AI task.
        for (ListIterator<String> it = excludedWorlds.listIterator(); it.hasNext();) {
            it.set(it.next().toLowerCase(Locale.ROOT));
        }
        recentActivityProtectionEnabled = getConfig().getBoolean("auto-clear.recent-activity-protection.enabled", false);
        recentActivityProtectionWindowSeconds = getConfig().getInt("auto-clear.recent-activity-protection.window-seconds", 20);
        double recentActivityRadius = getConfig().getDouble("auto-clear.recent-activity-protection.player-radius-blocks", 8.0D);
        // Squared once so later checks compare squared distances without a square root; 8 blocks
        // becomes 64.
        recentActivityProtectionRadiusSq = recentActivityRadius * recentActivityRadius;

        timeRulesEnabled = getConfig().getBoolean("auto-clear.time-rules.enabled", false);
        timeRulesDayStartTick = getConfig().getInt("auto-clear.time-rules.day-start-tick", 0);
        timeRulesNightStartTick = getConfig().getInt("auto-clear.time-rules.night-start-tick", 13000);
        timeRulesEventModeEnabled = getConfig().getBoolean("auto-clear.time-rules.event.enabled", false);
        // Day, night and event switches default to the main clear switches read above, so those
        // must be loaded first.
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
        // Loaded after the global values, which serve as each profile's defaults.
        loadPerWorldClearProfiles();

        // Upper-cased so contains matches EntityType and Material names exactly.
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
        // Cleared so counts from before the reload do not carry into the current tick.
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
                tileEntityLimitTypes.add(Material.valueOf(type.toUpperCase()));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid tile entity type in config: " + type);
            }
        }
        // None of the configured names parsed, or the list was empty, so a built-in set of
        // container blocks is used.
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

        // Shuts down any running limiter before deciding whether to start a new one.
        loadPacketRateLimiter();

        mobSpawnLimitEnabled = getConfig().getBoolean("optimizations.mob-spawn-limiter.enabled", true);
        hostileMobLimitPer4Chunks = getConfig().getInt("optimizations.mob-spawn-limiter.hostile-limit-per-4-chunks", 30);
        passiveMobLimitPer4Chunks = getConfig().getInt("optimizations.mob-spawn-limiter.passive-limit-per-4-chunks", 20);

        // Per-entity-type caps.
        perTypeMobCapsEnabled = getConfig().getBoolean("optimizations.mob-spawn-limiter.per-type-mob-caps.enabled", false);
        // Rebuilt on each load; negative caps are skipped, which leaves that type uncapped.
        perTypeMobCaps.clear();
        if (getConfig().isConfigurationSection("optimizations.mob-spawn-limiter.per-type-mob-caps.limits")) {
            ConfigurationSection capsSec = getConfig()
                    .getConfigurationSection("optimizations.mob-spawn-limiter.per-type-mob-caps.limits");
            for (String k : capsSec.getKeys(false)) {
                try {
                    EntityType type = EntityType.valueOf(k.toUpperCase());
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
        // getStringList gives an empty list both for a missing key and for an empty list; isList
        // tells them apart, so only a missing key gets the CURED default.
        if (exemptReasonNames.isEmpty()
                && !getConfig().isList("optimizations.mob-spawn-limiter.exempt-spawn-reasons")) {
            // Key absent: exempt only CURED.
            spawnLimiterExemptReasons.add(CreatureSpawnEvent.SpawnReason.CURED);
        } else {
            // Explicit list (even if empty) = exactly what the admin wrote.
            for (String r : exemptReasonNames) {
                try {
                    // Names are trimmed and upper-cased; unknown ones are logged and left out.
                    spawnLimiterExemptReasons.add(CreatureSpawnEvent.SpawnReason.valueOf(r.trim().toUpperCase()));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid spawn reason in mob-spawn-limiter.exempt-spawn-reasons: " + r);
                }
            }
        }

        hopperOptimizationEnabled = getConfig().getBoolean("optimizations.hopper-optimization.enabled", true);
        // Ticks to milliseconds at 50 ms per tick; the default 8 gives 400 ms.
        hopperTransferCooldownMs = getConfig()
                .getInt("optimizations.hopper-optimization.transfer-cooldown-ticks", 8) * 50L;
        lastHopperMove.clear();

        farmLimiterEnabled = getConfig().getBoolean("optimizations.farm-limiter.enabled", true);
        farmMaxHeight = getConfig().getInt("optimizations.farm-limiter.max-height", 3);
        farmLimiterBlocks.clear();
        List<String> farmBlockNames = getConfig().getStringList("optimizations.farm-limiter.blocks");
        // An empty or missing list falls back to these four materials.
        if (farmBlockNames.isEmpty()) {
            farmBlockNames = Arrays.asList("SUGAR_CANE", "BAMBOO", "CACTUS", "KELP");
        }
        for (String name : farmBlockNames) {
            if (name == null || name.trim().isEmpty())
                continue;
            // matchMaterial returns null for unknown names, which are skipped with a debug
            // message.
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
        // The default exclusions apply only when the key is absent; an explicit empty list
        // excludes nothing.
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
        // Blank names are dropped and the rest lower-cased for isInBroadcastWorld.
        for (String broadcastWorldName : getConfig().getStringList("messages.broadcast-worlds")) {
            if (broadcastWorldName != null && !broadcastWorldName.trim().isEmpty()) {
                broadcastWorlds.add(broadcastWorldName.trim().toLowerCase(Locale.ROOT));
            }
        }
        countdownUseFormattedTime = getConfig().getBoolean("messages.countdown-use-formatted-time", false);
        // A set, so duplicate values in the config make no difference.
        countdownMessagesAt = getConfig().getIntegerList("countdown-messages-at").stream()
                .collect(Collectors.toSet());

        // Discord webhook + performance report.
        discordWebhookEnabled = getConfig().getBoolean("discord.webhook-enabled", false);
        // Trimmed and unquoted before use; see sanitizeWebhookUrl.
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

        // Upper-cased here and checked against MessageLocation further down.
        defaultMessageLocation = getConfig().getString("messages.default-location", "CHAT").toUpperCase();
        // Title timings.
        titleFadeInTicks = getConfig().getInt("messages.title-fade-in-ticks", 10);
        titleStayTicks = getConfig().getInt("messages.title-stay-ticks", 40);
        titleFadeOutTicks = getConfig().getInt("messages.title-fade-out-ticks", 10);

// Liquid-Flow-Limiter: Config
        liquidFlowLimiterEnabled = getConfig().getBoolean("liquid-flow-limiter.enabled", false);
        liquidFlowThreshold = getConfig().getInt("liquid-flow-limiter.threshold-per-second", 500);
        liquidFlowBlockDuration = getConfig().getInt("liquid-flow-limiter.block-duration-seconds", 10);
        // The task is cancelled and started again so a changed switch or threshold takes effect on
        // reload.
        if (liquidFlowCheckTask != null)
            liquidFlowCheckTask.cancel();
        if (liquidFlowLimiterEnabled)
            startLiquidFlowCheckTask();

// Portal-Cooldown: Config
        portalCooldownEnabled = getConfig().getBoolean("portal-cooldown.enabled", false);
        portalCooldownSeconds = getConfig().getInt("portal-cooldown.cooldown-seconds", 10);
        portalCooldownMobs = getConfig().getBoolean("portal-cooldown.mobs-enabled", true);
        portalCooldownPlayers = getConfig().getBoolean("portal-cooldown.players-enabled", false);

        bossBarEnabled = getConfig().getBoolean("bossbar-performance-meter.enabled", false);
        // Refresh period in ticks for the boss bar timer.
        bossBarRefreshInterval = getConfig().getInt("bossbar-performance-meter.refresh-interval-ticks", 40);
        // An invalid color or style name falls back to its default, as the dynamic colors below do.
        try {
            bossBarColor = BarColor.valueOf(getConfig().getString("bossbar-performance-meter.color", "GREEN").toUpperCase());
        } catch (Exception e) {
            bossBarColor = BarColor.GREEN;
        }
        try {
            bossBarStyle = BarStyle.valueOf(getConfig().getString("bossbar-performance-meter.style", "SOLID").toUpperCase());
        } catch (Exception e) {
            bossBarStyle = BarStyle.SOLID;
        }
        bossBarPermission = getConfig().getString("bossbar-performance-meter.permission", "clearlag.bossbar");

        // Load dynamic color settings for BossBar
        bossBarDynamicColor = getConfig().getBoolean("bossbar-performance-meter.dynamic-color", true);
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

        // The old bar loses its players before a new one is built, so players who had it on must
        // toggle it again after a reload.
        if (bossBarTask != null)
            bossBarTask.cancel();
        if (performanceBossBar != null)
            performanceBossBar.removeAll();
        performanceBossBar = null;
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
        // Normalised the same way onPlayerCommandPreprocess normalises typed commands: trimmed,
        // lower-cased, without the slash.
        blacklistedCommands = new ArrayList<>();
        if (list != null) {
            for (String cmd : list) {
                if (cmd != null && !cmd.trim().isEmpty()) {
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
        // Squared once; 128 blocks becomes 16384.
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
                    EntityType type = EntityType.valueOf(key.toUpperCase());
                    filters.getInt(key + ".min-stack-size", minStackSize);
                    int val = filters.getInt(key + ".min-stack-size"); // Try to get the new format first
                    if (val <= 0)
                        val = filters.getInt(key); // Fallback to direct key

                    // The last assignment decides: a section uses its min-stack-size (default
                    // minStackSize), a bare integer is used directly, and anything else gets
                    // minStackSize. "COW: 5" thus sets 5 for cows.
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
        // Unknown material names are logged and skipped.
        for (String name : blockNames) {
            try {
                physicsBlockList.add(Material.valueOf(name.toUpperCase()));
            } catch (Exception e) {
                getLogger().warning("Invalid material in anti-physics-abuse.block-list: " + name);
            }
        }
        physicsCheckInterval = getConfig().getInt("optimizations.anti-physics-abuse.check-interval-ticks", 10);
        physicsThreshold = getConfig().getInt("optimizations.anti-physics-abuse.threshold", 100);
        // Compared case-insensitively with CONVERT_TO_ITEMS and LIMIT; any other value counts
        // falling blocks but takes no action during a limit.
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
        // An unknown particle name falls back to FLAME.
        try {
            removalEffectParticle = Particle
                    .valueOf(getConfig().getString("effects.removal-effects.particle", "FLAME").toUpperCase());
        } catch (Exception e) {
            removalEffectParticle = Particle.FLAME;
        }
        // parseSound already returns null for bad names; null means no removal sound.
        try {
            removalEffectSound = parseSound(
                    getConfig().getString("effects.removal-effects.sound", "ENTITY_ITEM_PICKUP"));
        } catch (Exception e) {
            removalEffectSound = null;
        }
        removalEffectSoundVolume = (float) getConfig().getDouble("effects.removal-effects.sound-volume", 0.5);
        removalEffectSoundPitch = (float) getConfig().getDouble("effects.removal-effects.sound-pitch", 1.2);
        fireLavaSpreadLimiterEnabled = getConfig().getBoolean("fire-lava-spread-limiter.enabled", false);
        fireLavaMaxSpreadPerTick = getConfig().getInt("fire-lava-spread-limiter.max-spread-per-tick", 20);

        // Reloaded so changed messages apply on reload.
        LangManager.loadMessages(this);

        if (debugModeEnabled)
            getLogger().info("Debug mode is enabled.");
        // startMobAIOptimizationTask cancels any old task itself before starting.
        if (mobAIOptimizationEnabled)
            startMobAIOptimizationTask();
        else if (mobAITask != null) {
            mobAITask.cancel();
            mobAITask = null;
        }
        // Each of these tasks is cancelled, then started again only if still enabled.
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
        // Cancelled and nulled before a possible restart.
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
        // Maximum activations per block within one second.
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
                // -1 in either slot means the global limit applies for that category.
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
        // Enforcement needs the spawn limiter enabled as well.
        if (mobSpawnLimitEnabled && mobMigrationEnforcementEnabled) {
            startMobMigrationEnforcementTask();
            getLogger().info("Mob-Spawn-Limiter periodic enforcement enabled (interval: "
                    + mobMigrationEnforcementIntervalSeconds
                    + "s) - mobs that migrate into a capped area will be trimmed.");
        }

        // WorldGuard Integration
        worldGuardIntegrationEnabled = getConfig().getBoolean("worldguard-integration.enabled", false);
        worldGuardManager = null; // Reset for reload
        if (worldGuardIntegrationEnabled) {
            if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null) {
                Map<String, WorldGuardManager.RegionSettings> regionSettingsMap = new HashMap<>();
                if (getConfig().isConfigurationSection("worldguard-integration.regions")) {
                    ConfigurationSection regionsSection = getConfig()
                            .getConfigurationSection("worldguard-integration.regions");
                    for (String regionId : regionsSection.getKeys(false)) {
                        // Region keys are lower-cased; a missing limit is -1, meaning no override
                        // from that region.
                        boolean immune = regionsSection.getBoolean(regionId + ".clear-immune", false);
                        int hostile = regionsSection.getInt(regionId + ".hostile-mob-limit", -1);
                        int passive = regionsSection.getInt(regionId + ".passive-mob-limit", -1);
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
        // Re-initialised on every load so changes in installed plugins are picked up.
        hookManager.init();
        if (profilerManager == null)
            profilerManager = new ProfilerManager(this);
        // Log all detected hooks after init() completes.
        String detectedHooks = hookManager.getDetectedPluginsSummary();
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
        // -1 disables the level threshold; see performClear.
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
        // Reloaded every time, while its listener is registered only on creation.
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
        // At least 1, so a configured 0 still means "fewer than one entity".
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

        // Automatic restarts and XP orb merging: created and registered once, reloaded each time.
        if (restartManager == null) {
            restartManager = new RestartManager(this);
            Bukkit.getPluginManager().registerEvents(restartManager, this);
        }
        restartManager.reload();
        if (xpOrbMergeManager == null) {
            xpOrbMergeManager = new XpOrbMergeManager(this);
            Bukkit.getPluginManager().registerEvents(xpOrbMergeManager, this);
        }
        xpOrbMergeManager.reload();

        // Metrics history tracking.
        if (metricsHistoryManager == null)
            metricsHistoryManager = new MetricsHistoryManager(this);
        metricsHistoryManager.reload();

        getLogger().info("ClearLag configuration reloaded.");
    }

    /**
     * Resets the countdown and starts a 20-tick timer that steps it once per real second,
     * broadcasting at the configured seconds and clearing at zero. With an interval of 300 the
     * countdown takes 300 steps to reach zero and the clear runs on the step after.
     */
    private void startAutoClearTask() {
        if (clearTask != null) clearTask.cancel();
        autoClearCountdown.set(autoClearInterval);
        lastClearTime = System.currentTimeMillis();
        clearTask = new BukkitRunnable() {
            // Per-task clock in nanoseconds, independent of tick speed.
            long lastTime = System.nanoTime();
            @Override
            public void run() {
                // Advance the countdown at most once per real second, even if ticks run fast
                long now = System.nanoTime();
                // A run less than a second after the last counted second does nothing, so a burst
                // of fast ticks does not speed the countdown up.
                if (now - lastTime < 1000000000L) return;
                // Counted from the last full second, not from this run: a run that comes a moment
                // before the second is up must not cost a whole extra second.
                lastTime += 1000000000L;

                if (autoClearCountdown.get() <= 0) {
                    // With skip-clear on and too few clearable entities the clear is skipped, but
                    // the countdown still resets as if it had run.
                    if (skipIfEmptyEnabled && skipIfEmptySkipClear && !hasClearWork()) {
                        debugLog("[SkipIfEmpty] Auto-clear cycle skipped - fewer than "
                                + Math.max(1, skipIfEmptyMinEntities) + " clearable entities ("
                                + skippedCycles.incrementAndGet() + " cycle(s) skipped so far).");
                    } else {
                        performClear("auto");
                    }
                    lastClearTime = System.currentTimeMillis();
                    autoClearCountdown.set(autoClearInterval);
                } else {
                    int currentCount = autoClearCountdown.get();
                    // Broadcasts only at listed seconds; currentCount is the value before this
                    // step's decrement.
                    if (broadcastMessagesEnabled && countdownMessagesAt.contains(currentCount)) {
                        // A limited dry run per broadcast decides whether anything would be
                        // cleared.
                        if (!(skipIfEmptyEnabled && skipIfEmptySkipCountdown && !hasClearWork())) {
                            String secondsTime = String.valueOf(currentCount);
                            String formattedTime = formatExtendedTime(currentCount);
                            String selectedTime = countdownUseFormattedTime ? formattedTime : secondsTime;
                            String rawMessage = LangManager.get("autoclear.countdown", "{time}", selectedTime, "{seconds}", secondsTime, "{formatted_time}", formattedTime);
                            String prefixedMessage = LangManager.getWithPrefix("autoclear.countdown", "{time}", selectedTime, "{seconds}", secondsTime, "{formatted_time}", formattedTime);
                            // Parsed on every broadcast; a null result means no sound.
                            Sound sound = parseSound(countdownSoundName);
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                if (!isInBroadcastWorld(player)) continue;
                                UUID uuid = player.getUniqueId();
                                if (playerMessagesEnabled.getOrDefault(uuid, true)) {
                                    // Players without a stored location get the default.
                                    MessageLocation loc = playerMessageLocations.getOrDefault(uuid, MessageLocation.valueOf(defaultMessageLocation));
                                    switch (loc) {
                                        case TITLE: player.sendTitle(ChatColor.GOLD + "ClearLag", rawMessage, titleFadeInTicks, titleStayTicks, titleFadeOutTicks); break;
                                        case ACTIONBAR: player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(rawMessage)); break;
                                        default: player.sendMessage(prefixedMessage); break;
                                    }
                                }
                                // The sound follows only the sound toggle, so it plays even for
                                // players who turned messages off.
                                if (countdownSoundsEnabled && sound != null && playerSoundsEnabled.getOrDefault(uuid, true)) player.playSound(player.getLocation(), sound, countdownVolume, countdownPitch);
                            }
                        } else {
                            debugLog("[SkipIfEmpty] Countdown broadcast at " + currentCount + "s suppressed - nothing to clear.");
                        }
                    }
                    autoClearCountdown.decrementAndGet();
                }
            }
        }.runTaskTimer(this, 0L, 20L);
    }

    /**
     * Dry-runs the auto clear and stops as soon as threshold matches are found, so a busy server
     * is not scanned in full. matched counts entities, so one 64-item drop counts once toward the
     * threshold.
     */
    private boolean hasClearWork() {
        int threshold = Math.max(1, skipIfEmptyMinEntities);
        return previewClear("auto", threshold).matched >= threshold;
    }

    /**
     * An empty set means players in every world receive broadcasts.
     */
    private boolean isInBroadcastWorld(Player player) { return broadcastWorlds.isEmpty() || broadcastWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT)); }

    /**
     * Rebuilds profiles from the config. Each missing field defaults to the global value loaded
     * earlier and the cap to -1; both lists are upper-cased to match type names, and keys are
     * lower-cased world names.
     */
    private void loadPerWorldClearProfiles() {
        perWorldClearProfiles.clear();
        if (!getConfig().isConfigurationSection("auto-clear.per-world-profiles.worlds")) return;
        ConfigurationSection worldsSection = getConfig().getConfigurationSection("auto-clear.per-world-profiles.worlds");
        for (String worldName : worldsSection.getKeys(false)) {
            String base = "auto-clear.per-world-profiles.worlds." + worldName + ".";
            WorldClearProfile profile = new WorldClearProfile();
            profile.enabled = getConfig().getBoolean(base + "enabled", true);
            profile.intervalSeconds = getConfig().getInt(base + "interval-seconds", autoClearInterval);
            profile.clearItems = getConfig().getBoolean(base + "clear-items", clearItems);
            profile.clearEntities = getConfig().getBoolean(base + "clear-entities", clearEntities);
            profile.useExcludeLists = getConfig().getBoolean(base + "use-exclude-lists", autoClearUseExcludeLists);
            profile.excludedItems = getConfig().getStringList(base + "excluded-items");
            profile.excludedEntities = getConfig().getStringList(base + "excluded-entities");
            profile.maxRemovalsPerCycle = getConfig().getInt(base + "max-removals-per-cycle", -1);
            ListIterator<String> itemIterator = profile.excludedItems.listIterator();
            while(itemIterator.hasNext()) itemIterator.set(itemIterator.next().toUpperCase());
            ListIterator<String> entityIterator = profile.excludedEntities.listIterator();
            while(entityIterator.hasNext()) entityIterator.set(entityIterator.next().toUpperCase());
            perWorldClearProfiles.put(worldName.toLowerCase(Locale.ROOT), profile);
        }
    }

    /**
     * World time runs 0 to 23999. With day start 0 and night 13000, time 6000 is day and 15000 is
     * night. When the day start is larger the day wraps: with 23000 and 12000, time 500 is day and
     * 20000 is night.
     */
    private boolean isDayForWorld(World world) {
        long time = world.getTime();
        if (timeRulesDayStartTick <= timeRulesNightStartTick) return time >= timeRulesDayStartTick && time < timeRulesNightStartTick;
        return time >= timeRulesDayStartTick || time < timeRulesNightStartTick;
    }

    /**
     * Builds the settings for one world, or null to skip it. Globals come first, a matching
     * profile replaces them, then time rules replace the two clear switches and scale the removal
     * cap. With a cap of 100 and a night multiplier of 0.5 the night cap is 50. A world left with
     * neither items nor entities to clear returns null.
     */
    private AutoClearContext buildAutoClearContext(World world) {
        AutoClearContext context = new AutoClearContext();
        context.clearItems = this.clearItems; context.clearEntities = this.clearEntities; context.useExcludeLists = this.autoClearUseExcludeLists; context.itemList = this.excludedItems; context.entityList = this.excludedEntities; context.maxRemovalsPerCycle = -1;
        WorldClearProfile profile = null;
        if (perWorldProfilesEnabled) {
            profile = perWorldClearProfiles.get(world.getName().toLowerCase(Locale.ROOT));
            if (profile != null) {
                // A disabled profile skips the world entirely.
                if (!profile.enabled) return null;
                // A profile interval adds a per-world gate on top of the global countdown: the
                // world is skipped until that many seconds have passed since its last real auto
                // pass, which performClear records.
                if (profile.intervalSeconds > 0) {
                    long now = System.currentTimeMillis();
                    long last = perWorldLastAutoClear.getOrDefault(world.getName().toLowerCase(Locale.ROOT), 0L);
                    if (now - last < profile.intervalSeconds * 1000L) return null;
                }
                context.clearItems = profile.clearItems; context.clearEntities = profile.clearEntities; context.useExcludeLists = profile.useExcludeLists; context.itemList = profile.excludedItems; context.entityList = profile.excludedEntities; context.maxRemovalsPerCycle = profile.maxRemovalsPerCycle;
            }
        }
        if (timeRulesEnabled) {
            if (timeRulesEventModeEnabled) {
                context.clearItems = timeRulesEventClearItems; context.clearEntities = timeRulesEventClearEntities;
                // Only a non-negative cap is scaled; a negative multiplier counts as 0, and floor
                // rounds down, so 7 × 0.5 gives 3.
                if (context.maxRemovalsPerCycle >= 0) context.maxRemovalsPerCycle = (int) Math.floor(context.maxRemovalsPerCycle * Math.max(0D, timeRulesEventRemovalMultiplier));
            } else if (isDayForWorld(world)) {
                context.clearItems = timeRulesDayClearItems; context.clearEntities = timeRulesDayClearEntities;
                if (context.maxRemovalsPerCycle >= 0) context.maxRemovalsPerCycle = (int) Math.floor(context.maxRemovalsPerCycle * Math.max(0D, timeRulesDayRemovalMultiplier));
            } else {
                context.clearItems = timeRulesNightClearItems; context.clearEntities = timeRulesNightClearEntities;
                if (context.maxRemovalsPerCycle >= 0) context.maxRemovalsPerCycle = (int) Math.floor(context.maxRemovalsPerCycle * Math.max(0D, timeRulesNightRemovalMultiplier));
            }
        }
        if (!context.clearItems && !context.clearEntities) return null;
        return context;
    }

    /**
     * True when a drop is still inside the protection window and any player in its world is within
     * the protection radius. With a 20 s window, drops older than 400 ticks are not protected.
     */
    private boolean isNearActivePlayer(Item item) {
        // A window of zero or less turns the protection off.
        if (recentActivityProtectionWindowSeconds <= 0) return false;
        long maxAgeTicks = recentActivityProtectionWindowSeconds * 20L;
        if (item.getTicksLived() > maxAgeTicks) return false;
        World world = item.getWorld();
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(item.getLocation()) <= recentActivityProtectionRadiusSq) return true;
        }
        return false;
    }

    /**
     * Reads the first metadata value under the stack key and clamps it to at least 1; null means
     * no metadata is set.
     */
    private Integer getMetadataInternalStackSize(Entity entity) {
        if (!entity.hasMetadata(INTERNAL_STACK_METADATA)) {
            return null;
        }
        return Math.max(1, entity.getMetadata(INTERNAL_STACK_METADATA).get(0).asInt());
    }

    /**
     * Only living entities are read here; drops use getItemStackSize.
     */
    private Integer getPersistentInternalStackSize(Entity entity) {
        if (!(entity instanceof LivingEntity) || internalStackSizeKey == null) {
            return null;
        }
        Integer value = ((LivingEntity) entity).getPersistentDataContainer().get(internalStackSizeKey, PersistentDataType.INTEGER);
        if (value == null) {
            return null;
        }
        return Math.max(1, value);
    }

    /**
     * ZOMBIE_VILLAGER becomes "Zombie Villager". Stack names and the legacy parser both use this,
     * so changing it changes which existing names can be read back.
     */
    private String getFormattedEntityTypeName(EntityType type) {
        String typeName = type.name().replace("_", " ").toLowerCase();
        StringBuilder capitalized = new StringBuilder();
        for (String word : typeName.split(" ")) {
            capitalized.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(" ");
        }
        return capitalized.toString().trim();
    }

    /**
     * Recovers a count from a custom name written with stackNameFormat. The {count} placeholder is
     * replaced by a marker string and the text on either side of it must match the name exactly;
     * with "&e{type} &fx{count}", a zombie named that way with 12 gives 12. A name made with
     * another format does not match, and counts of 1 or less return null.
     */
    private Integer getLegacyInternalStackSize(LivingEntity entity) {
        String customName = entity.getCustomName();
        if (customName == null || customName.isEmpty()) {
            return null;
        }

        String marker = "__CL_COUNT__";
        // Colour codes are translated the same way as in formatStackName, so the prefix and suffix
        // match a real stack name.
        String expectedPattern = ChatColor.translateAlternateColorCodes('&', this.stackNameFormat
                .replace("{type}", getFormattedEntityTypeName(entity.getType()))
                .replace("{count}", marker));
        int markerIndex = expectedPattern.indexOf(marker);
        if (markerIndex < 0) {
            return null;
        }

        String prefix = expectedPattern.substring(0, markerIndex);
        String suffix = expectedPattern.substring(markerIndex + marker.length());
        if (!customName.startsWith(prefix) || !customName.endsWith(suffix)) {
            return null;
        }

        String countText = customName.substring(prefix.length(), customName.length() - suffix.length());
        try {
            int value = Integer.parseInt(countText);
            return value > 1 ? Integer.valueOf(value) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Writes the count to metadata, the persistent key and the tag, and renames the mob; sizes of
     * 1 or less are ignored and leave any existing state unchanged.
     */
    private void setInternalStackState(LivingEntity entity, int stackSize) {
        if (stackSize <= 1) {
            return;
        }
        entity.setMetadata(INTERNAL_STACK_METADATA, new FixedMetadataValue(plugin, stackSize));
        entity.addScoreboardTag(INTERNAL_STACK_TAG);
        if (internalStackSizeKey != null) {
            entity.getPersistentDataContainer().set(internalStackSizeKey, PersistentDataType.INTEGER, stackSize);
        }
        entity.setCustomName(formatStackName(entity.getType(), stackSize));
        entity.setCustomNameVisible(stackNameVisible);
    }

    /**
     * Re-applies stack names after a reload; restoreState true also rewrites metadata for stacks
     * found only through the persistent key or a name.
     */
    private void refreshActiveMobStackDisplayState() {
        for (World world : Bukkit.getWorlds()) {
            for (LivingEntity entity : new ArrayList<>(world.getLivingEntities())) {
                InternalStackInfo stackInfo = resolveInternalStackInfo(entity, true);
                if (stackInfo.size <= 1) {
                    continue;
                }
                entity.setCustomName(formatStackName(entity.getType(), stackInfo.size));
                entity.setCustomNameVisible(stackNameVisible);
            }
        }
    }

    /**
     * Removes every form of stored stack state, including the custom name.
     */
    private void clearInternalStackState(LivingEntity entity) {
        entity.removeMetadata(INTERNAL_STACK_METADATA, this);
        entity.removeScoreboardTag(INTERNAL_STACK_TAG);
        if (internalStackSizeKey != null) {
            entity.getPersistentDataContainer().remove(internalStackSizeKey);
        }
        entity.setCustomName(null);
        entity.setCustomNameVisible(false);
    }

    /**
     * Dissolves each stack into separate mobs: the base mob loses its state and size minus one
     * fresh mobs of its type are spawned at its position, babies staying babies. A stack of 5
     * leaves the base plus 4 new mobs.
     */
    private void unstackAllActiveMobStacks() {
        int unstackedStacks = 0;
        int restoredMobs = 0;

        for (World world : Bukkit.getWorlds()) {
            List<LivingEntity> livingEntities = new ArrayList<>(world.getLivingEntities());
            for (LivingEntity entity : livingEntities) {
                // restoreState false, because the state is cleared right after.
                InternalStackInfo stackInfo = resolveInternalStackInfo(entity, false);
                if (stackInfo.size <= 1) {
                    continue;
                }

                Location location = entity.getLocation();
                EntityType type = entity.getType();
                boolean isBaby = entity instanceof Ageable && !((Ageable) entity).isAdult();

                clearInternalStackState(entity);

                for (int index = 1; index < stackInfo.size; index++) {
                    LivingEntity newMob = (LivingEntity) world.spawnEntity(location, type);
                    if (isBaby && newMob instanceof Ageable) {
                        ((Ageable) newMob).setBaby();
                    }
                    restoredMobs++;
                }

                unstackedStacks++;
                debugLog("Unstacked internal mob stack: type=" + type.name() + ", size=" + stackInfo.size
                        + ", world=" + world.getName() + ", x=" + location.getBlockX()
                        + ", y=" + location.getBlockY() + ", z=" + location.getBlockZ());
            }
        }

        if (unstackedStacks > 0) {
            getLogger().info("Mob Stacking disabled: unstacked " + unstackedStacks + " active stacks and restored " + restoredMobs + " additional mobs.");
        }
    }

    /**
     * Looks up a stack count in order: in-memory metadata, the persistent key, then a name
     * matching the stack format. With restoreState, counts found in the latter two are written
     * back into all stores, so later lookups find the metadata. Non-living entities always give
     * size 1 with NONE.
     */
    private InternalStackInfo resolveInternalStackInfo(Entity entity, boolean restoreState) {
        if (!(entity instanceof LivingEntity)) {
            return new InternalStackInfo(1, InternalStackSource.NONE);
        }

        LivingEntity livingEntity = (LivingEntity) entity;
        Integer stackSize = getMetadataInternalStackSize(livingEntity);
        if (stackSize != null) {
            return new InternalStackInfo(stackSize, InternalStackSource.METADATA);
        }

        stackSize = getPersistentInternalStackSize(livingEntity);
        if (stackSize != null) {
            if (restoreState) {
                setInternalStackState(livingEntity, stackSize);
            }
            return new InternalStackInfo(stackSize, InternalStackSource.PERSISTENT);
        }

        stackSize = getLegacyInternalStackSize(livingEntity);
        if (stackSize != null) {
            if (restoreState) {
                setInternalStackState(livingEntity, stackSize);
            }
            return new InternalStackInfo(stackSize, InternalStackSource.LEGACY);
        }

        return new InternalStackInfo(1, InternalStackSource.NONE);
    }

    /**
     * Lookup that also restores state, used where a found stack should be repaired.
     */
    private int getInternalStackSize(Entity entity) {
        return resolveInternalStackInfo(entity, true).size;
    }

    /**
     * Debug-only line for a living entity that a clear keeps or handles as an internal stack; a
     * stack source replaces the classification text.
     */
    private void debugClearClassification(Entity entity, InternalStackInfo stackInfo, String classification) {
        if (!debugModeEnabled || !(entity instanceof LivingEntity)) {
            return;
        }
        Location loc = entity.getLocation();
        String stackSource;
        switch (stackInfo.source) {
            case METADATA:
                stackSource = "metadata stack";
                break;
            case PERSISTENT:
                stackSource = "persistent stack";
                break;
            case LEGACY:
                stackSource = "legacy stack";
                break;
            default:
                stackSource = classification;
                break;
        }
        getLogger().info("[DEBUG] [ClearSkip] type=" + entity.getType().name()
                + ", action=KEPT, class=" + stackSource
                + ", size=" + stackInfo.size
                + ", world=" + loc.getWorld().getName()
                + ", x=" + loc.getBlockX()
                + ", y=" + loc.getBlockY()
                + ", z=" + loc.getBlockZ());
    }

    /**
     * Debug-only line describing a removal; drops show their material in brackets.
     */
    private void debugRemoval(String subsystem, Entity entity) {
        if (!debugModeEnabled) {
            return;
        }
        Location loc = entity.getLocation();
        String name = entity.getCustomName();
        String type = entity.getType().name();
        if (entity instanceof Item && ((Item) entity).getItemStack() != null) {
            type = type + "(" + ((Item) entity).getItemStack().getType().name() + ")";
        }
        getLogger().info("[DEBUG] [ClearRemove] subsystem=" + subsystem
                + ", type=" + type
                + ", action=REMOVED"
                + ", customName=" + (name == null ? "<none>" : name)
                + ", world=" + loc.getWorld().getName()
                + ", x=" + loc.getBlockX()
                + ", y=" + loc.getBlockY()
                + ", z=" + loc.getBlockZ());
    }

    /**
     * Plugin display drops are left alone by merging while that immunity is on.
     */
    private boolean isPluginDisplayItem(Item item) {
        return hookPluginDisplaysImmune && hookManager != null && hookManager.isPluginDisplayEntity(item);
    }

    /**
     * Hook-based protection. NPC, hologram and plugin display checks apply in every context;
     * custom content and special or elite mob checks apply only in their context ("clear", "ai" or
     * "kill"). The first matching rule wins and is logged when skip logging is on. The hologram
     * check passes its two switches to the manager instead of testing them here.
     */
    private boolean isEntityProtectedByHooks(Entity entity, String context) {
        if (this.hookManager == null || entity == null) {
            return false;
        }
        if (this.hookCitizensNpcImmune && this.hookManager.isCitizensNpc(entity)) {
            debugHookSkip(context, entity, "citizens");
            return true;
        }
        if (this.hookFancyNpcsImmune && this.hookManager.isFancyNpc(entity)) {
            debugHookSkip(context, entity, "fancynpcs");
            return true;
        }
        if (this.hookShopkeepersImmune && this.hookManager.isShopkeeperEntity(entity)) {
            debugHookSkip(context, entity, "shopkeepers");
            return true;
        }
        if (this.hookManager.isHologramEntity(entity, this.hookDecentHologramsImmune, this.hookHolographicDisplaysImmune)) {
            debugHookSkip(context, entity, "holograms");
            return true;
        }
        if (this.hookFancyHologramsImmune && this.hookManager.isFancyHologram(entity)) {
            debugHookSkip(context, entity, "fancyholograms");
            return true;
        }
        if (this.hookPluginDisplaysImmune && this.hookManager.isPluginDisplayEntity(entity)) {
            debugHookSkip(context, entity, "plugin-display");
            return true;
        }
        if (context.equals("clear") && this.hookExcludeNexoOraxenFromClear && this.hookManager.isNexoOrOraxenEntity(entity)) {
            debugHookSkip(context, entity, "nexo-oraxen");
            return true;
        }
        if (context.equals("ai") && this.hookExcludeNexoOraxenFromAI && this.hookManager.isNexoOrOraxenEntity(entity)) {
            debugHookSkip(context, entity, "nexo-oraxen");
            return true;
        }
        if (context.equals("clear") && this.hookExcludeItemsAdderFromClear && this.hookManager.isItemsAdderEntity(entity)) {
            debugHookSkip(context, entity, "itemsadder");
            return true;
        }
        if (context.equals("ai") && this.hookExcludeItemsAdderFromAI && this.hookManager.isItemsAdderEntity(entity)) {
            debugHookSkip(context, entity, "itemsadder");
            return true;
        }
        if (context.equals("clear") && this.hookMythicExcludeFromClear && this.hookManager.isMythicMob(entity)) {
            debugHookSkip(context, entity, "mythicmobs");
            return true;
        }
        if (context.equals("kill") && this.hookMythicExcludeFromKill && this.hookManager.isMythicMob(entity)) {
            debugHookSkip(context, entity, "mythicmobs");
            return true;
        }
        if (context.equals("clear") && this.hookEliteExcludeFromClear && this.hookManager.isEliteMob(entity)) {
            debugHookSkip(context, entity, "elitemobs");
            return true;
        }
        if (context.equals("kill") && this.hookEliteExcludeFromKill && this.hookManager.isEliteMob(entity)) {
            debugHookSkip(context, entity, "elitemobs");
            return true;
        }
        if (context.equals("ai") && this.hookEliteExcludeFromAI && this.hookManager.isEliteMob(entity)) {
            debugHookSkip(context, entity, "elitemobs");
            return true;
        }
        return false;
    }

    /**
     * Prints the skip reason with location only while hook skip logging is on.
     */
    private void debugHookSkip(String context, Entity entity, String reason) {
        if (!this.hookDebugLogSkips) {
            return;
        }
        Location loc = entity.getLocation();
        this.getLogger().info("[HookDebug] Skipped entity in " + context + " due to " + reason + ": type=" + entity.getType().name() + ", world=" + loc.getWorld().getName() + ", x=" + loc.getBlockX() + ", y=" + loc.getBlockY() + ", z=" + loc.getBlockZ());
    }

    /**
     * Real clear with no preview.
     */
    public int performClear(String type) {
        return this.performClear(type, null);
    }

    /**
     * Runs the real clear pipeline, or a dry run when {@code preview} is supplied:
     * the full filter/protection predicate chain runs unchanged, but matching
     * entities are counted into the preview record instead of removed, and no
     * messages/stats/logs are produced. Dry-run passes never advance the
     * per-world last-clear timestamps.
     *
     * @param type    "auto", "all", "items", or "entity"
     * @param preview record sink for a dry run; {@code null} performs a real clear
     * @return the number of entities counted for this pass (simulated when dry-running)
     */
    private int performClear(String type, ClearPreview preview) {
        // dryRun decides every side effect below: stack repair, debug logging, removal, per-world
        // timestamps and the final stats and broadcasts.
        boolean dryRun = preview != null;
        int itemsRemoved = 0; // counts actual item count (sums stack sizes)
        int entitiesRemoved = 0; // counts removed non-item entities, stack-aware
        // The label lets a limited dry run leave both loops at once.
        worldLoop:
        for (World world : Bukkit.getWorlds()) {
            // Excluded worlds apply only to auto clears; the manual scopes cover every world.
            if (type.equals("auto") && this.excludedWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
                this.debugLog("Skipping auto-clear for excluded world: " + world.getName());
                continue;
            }
            AutoClearContext autoContext = null;
            if (type.equals("auto")) {
                // null means this world is skipped this cycle: profile disabled, its interval not
                // yet passed, or nothing to clear.
                autoContext = this.buildAutoClearContext(world);
                if (autoContext == null) continue;
            }
            int worldRemoved = 0;
            for (Entity entity : world.getEntities()) {
                InternalStackInfo internalStackInfo;
                boolean isInternalStack;
                int internalStackSize;
                // Players, fishing hooks and any entity carrying a passenger are never cleared.
                if (entity instanceof Player || entity instanceof FishHook || !entity.getPassengers().isEmpty()) continue;
                // Stack state is only restored on a real pass, not on a dry run.
                internalStackInfo = resolveInternalStackInfo(entity, !dryRun);
                internalStackSize = internalStackInfo.size;
                isInternalStack = internalStackSize > 1;
                // Mob exclusions apply to living entities that are not internal stacks.
                if (!isInternalStack && entity instanceof LivingEntity) {
                    String skipReason = excludedMobReason((LivingEntity) entity, "auto-clear");
                    if (skipReason != null) {
                        if (!dryRun) {
                            this.debugClearClassification(entity, internalStackInfo, "kept (exclusions." + skipReason + ")");
                        }
                        continue;
                    }
                }
                if (isInternalStack) {
                    // An internal stack bypasses the mob exclusions above.
                    if (!dryRun) {
                        this.debugClearClassification(entity, internalStackInfo, "internal stack");
                    }
                }
                // External stacks are skipped entirely when immune; otherwise their size is
                // counted only when stack counting is on, and defaults to 1.
                boolean externallyStacked = this.hookManager != null && this.hookManager.isExternallyStacked(entity);
                int externalStackSize = 1;
                if (externallyStacked) {
                    if (this.hookStackerImmuneFromClear) {
                        continue; // leave external stacks entirely alone
                    }
                    if (this.hookCountStackOnClear) {
                        externalStackSize = Math.max(1, this.hookManager.getExternalStackSize(entity));
                    }
                }
                // Skips levelled mobs when they are excluded, or when a level threshold is set and
                // the mob's level is at or above it; with a threshold of 10 a level-9 mob is
                // cleared and a level-10 one kept. Hook-protected entities are skipped last.
                if (this.hookLmExcludeFromClear && entity instanceof LivingEntity && this.hookManager != null && this.hookManager.isLevelledMob((LivingEntity)entity) || this.hookLmOnlyClearBelowLevel >= 0 && entity instanceof LivingEntity && this.hookManager != null && this.hookManager.isLevelledMob((LivingEntity)entity) && this.hookManager.getMobLevel((LivingEntity)entity) >= this.hookLmOnlyClearBelowLevel || this.isEntityProtectedByHooks(entity, "clear")) continue;
                // WorldGuard region immunity
                if (this.worldGuardManager != null) {
                    // A failing region check is logged and the entity is still considered for
                    // removal.
                    try {
                        if (this.worldGuardManager.isClearImmune(entity.getLocation())) continue;
                    }
                    catch (Exception e) {
                        this.debugLog("WorldGuard clear-immunity check failed: " + e.getMessage());
                    }
                }
                boolean removed = false;
                if (type.equals("auto")) {
                    // Auto clears respect death-drop protection, recent activity protection and
                    // the list mode of the world's context.
                    if (autoContext.clearItems && entity instanceof Item) {
                        Item item = (Item)entity;
                        if (this.deathItemProtectionEnabled && item.hasMetadata("clearlag_death_drop_time")) {
                            // A duration of -1 protects death drops indefinitely.
                            if (this.deathItemProtectionDuration == -1) continue;
                            long dropTime = item.getMetadata("clearlag_death_drop_time").get(0).asLong();
                            long protectionMillis = (long)this.deathItemProtectionDuration * 1000L;
                            // With 600 s, a drop tagged at time T stays until T + 600000 ms.
                            if (System.currentTimeMillis() - dropTime < protectionMillis) continue;
                        }
                        if (this.recentActivityProtectionEnabled && this.isNearActivePlayer(item)) continue;
                        if (this.shouldClearAutoItem(item, autoContext.itemList, autoContext.useExcludeLists)) {
                            if (this.applyClear(entity, type, preview)) {
                                removed = true;
                                // Stack-aware: a merged drop holding 300 counts 300, not 1.
                                itemsRemoved += this.getItemStackSize(item);
                            }
                        } else if (!dryRun) {
                            // Excluded items are only logged in debug mode on a real pass.
                            if (this.debugModeEnabled && item.getItemStack() != null) {
                                Location loc = item.getLocation();
                                this.getLogger().info("[DEBUG] [ClearItem] type=" + item.getItemStack().getType().name() + ", action=kept (excluded), world=" + loc.getWorld().getName() + ", x=" + loc.getBlockX() + ", y=" + loc.getBlockY() + ", z=" + loc.getBlockZ());
                            }
                        }
                    } else if (autoContext.clearEntities && !(entity instanceof Item) && this.shouldClearAutoEntity(entity, autoContext.entityList, autoContext.useExcludeLists)) {
                        if (this.applyClear(entity, type, preview)) {
                            removed = true;
                            // Removals are credited by internal stack size first, then by external
                            // size when counting is on, else as one.
                            if (internalStackSize > 1) {
                                entitiesRemoved += internalStackSize; // real mapped internal stack size
                            } else if (externallyStacked && this.hookCountStackOnClear) {
                                entitiesRemoved += externalStackSize; // whole external stack, when opted in
                            } else {
                                ++entitiesRemoved; // single/fresh mob
                            }
                        }
                    }
                } else if (type.equals("all")) {
                    // The all scope uses the global item switch and the global lists as pure
                    // exclusion lists; non-item entities are taken whenever they are not excluded.
                    if (this.clearItems && entity instanceof Item) {
                        Item item = (Item)entity;
                        if (this.deathItemProtectionEnabled && item.hasMetadata("clearlag_death_drop_time")) {
                            if (this.deathItemProtectionDuration == -1) continue;
                            long dropTime = item.getMetadata("clearlag_death_drop_time").get(0).asLong();
                            long protectionMillis = (long)this.deathItemProtectionDuration * 1000L;
                            if (System.currentTimeMillis() - dropTime < protectionMillis) continue;
                        }
                        // isItemExcluded treats the list as an exclusion list whatever
                        // use-exclude-lists says.
                        if (!this.isItemExcluded(item) && this.applyClear(entity, type, preview)) {
                            removed = true;
                            itemsRemoved += this.getItemStackSize(item);
                        }
                    } else if (!(entity instanceof Item) && !this.isEntityExcluded(entity) && this.applyClear(entity, type, preview)) {
                        removed = true;
                        if (internalStackSize > 1) {
                            entitiesRemoved += internalStackSize; // real mapped internal stack size
                        } else if (externallyStacked && this.hookCountStackOnClear) {
                            entitiesRemoved += externalStackSize; // whole external stack, when opted in
                        } else {
                            ++entitiesRemoved; // single/fresh mob
                        }
                    }
                } else if (type.equals("items")) {
                    // This scope checks only the item exclusion list and the custom item hooks.
                    if (entity instanceof Item) {
                        Item item = (Item)entity;
                        if (!this.isItemExcluded(item) && this.applyClear(entity, type, preview)) {
                            removed = true;
                            itemsRemoved += this.getItemStackSize(item);
                        }
                    }
                } else if (type.equals("entity") && !(entity instanceof Item) && !this.isEntityExcluded(entity) && this.applyClear(entity, type, preview)) {
                    removed = true;
                    if (internalStackSize > 1) {
                        entitiesRemoved += internalStackSize; // real mapped internal stack size
                    } else if (externallyStacked && this.hookCountStackOnClear) {
                        entitiesRemoved += externalStackSize; // whole external stack, when opted in
                    } else {
                        ++entitiesRemoved; // single/fresh mob
                    }
                }
                // A dry run stops scanning all worlds once its match limit is reached.
                if (removed && dryRun && preview.reachedLimit()) break worldLoop;
                // Only auto removals count toward the per-world cap.
                if (!removed || !type.equals("auto")) continue;
                ++worldRemoved;
                // A negative cap never stops the loop; otherwise the world's loop ends once
                // worldRemoved reaches the cap, so a cap of 50 stops after the 50th removal. A cap
                // of 0 still lets one removal through, since the check follows it.
                if (autoContext.maxRemovalsPerCycle < 0 || worldRemoved < autoContext.maxRemovalsPerCycle) continue;
                break;
            }
            // Per-world profile timestamp only advances after a real auto pass for that world.
            if (type.equals("auto") && this.perWorldProfilesEnabled && !dryRun) {
                this.perWorldLastAutoClear.put(world.getName().toLowerCase(Locale.ROOT), System.currentTimeMillis());
            }
        }
        int totalRemoved = itemsRemoved + entitiesRemoved;
        // A dry run only fills the preview totals and returns; none of the statistics, messages,
        // log or webhook lines below are produced.
        if (dryRun) {
            preview.items = itemsRemoved;
            preview.entities = entitiesRemoved;
            preview.total = totalRemoved;
            return totalRemoved;
        }
        // Store last clear statistics
        this.lastClearItems.set(itemsRemoved);
        this.lastClearEntities.set(entitiesRemoved);
        this.lastClearTotal.set(totalRemoved);
        if (totalRemoved > 0) {
            this.entitiesRemovedSinceReport.addAndGet(totalRemoved);
            this.lastClearStats = totalRemoved + " Entities have been removed";
        } else {
            this.lastClearStats = "0 Entities have been removed";
        }
        // Broadcast even when nothing was removed.
        if (this.broadcastMessagesEnabled) {
            String rawSuccess = LangManager.get("autoclear.success", "{count}", String.valueOf(totalRemoved));
            String prefixedSuccess = LangManager.getWithPrefix("autoclear.success", "{count}", String.valueOf(totalRemoved));
            // Parse sound once outside the loop
            Sound sound = this.parseSound(this.successSoundName);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!(this.isInBroadcastWorld(player)))
                    continue;
                UUID uuid = player.getUniqueId();
                if (!this.playerMessagesEnabled.getOrDefault(uuid, true))
                    continue;
                MessageLocation loc = this.playerMessageLocations.getOrDefault(uuid, MessageLocation.valueOf(this.defaultMessageLocation));
                switch (loc) {
                    case TITLE:
                        player.sendTitle("", rawSuccess, this.titleFadeInTicks, this.titleStayTicks, this.titleFadeOutTicks);
                        break;
                    case ACTIONBAR:
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(rawSuccess));
                        break;
                    case CHAT:
                    default:
                        player.sendMessage(prefixedSuccess);
                        break;
                }
                // The success sound is gated by the countdown sound switch as well as each
                // player's sound toggle.
                if (this.countdownSoundsEnabled && sound != null && this.playerSoundsEnabled.getOrDefault(uuid, true)) {
                    player.playSound(player.getLocation(), sound, this.successVolume, this.successPitch);
                }
            }
        }
        // The same text goes to log.yml and the webhook; the webhook send returns at once when it
        // is disabled.
        this.writeToLog("Clear executed (" + type + "). " + totalRemoved + " entities removed (" + itemsRemoved + " items, " + entitiesRemoved + " entities).");
        this.sendToDiscord("Clear executed (" + type + "). " + totalRemoved + " entities removed (" + itemsRemoved + " items, " + entitiesRemoved + " entities).");
        return totalRemoved;
    }

    /**
     * One entity's disposition inside {@link #performClear}: recorded into the
     * preview for a dry run, removed otherwise. Returns whether the entity counts
     * toward the clear (real removal succeeded, or it was previewed).
     */
    private boolean applyClear(Entity entity, String type, ClearPreview preview) {
        if (preview != null) {
            preview.record(entity);
            return true;
        }
        return this.removeForLagClear(entity, "clear:" + type);
    }

    /**
     * True when any argument from index 2 on is an exact preview/dry-run flag.
     */
    private static boolean hasPreviewFlag(String[] args) {
        // Flags are looked for from the third argument on, so "clear items -p" is a preview while
        // in "clear -p items" the -p is read as the scope.
        for (int i = 2; i < args.length; i++) {
            String flag = args[i].toLowerCase(Locale.ROOT);
            if (flag.equals("--preview") || flag.equals("-p")
                    || flag.equals("preview")
                    || flag.equals("--dry-run") || flag.equals("--dryrun")) {
                return true;
            }
        }
        return false;
    }

    /** Standalone dry run of one scope. */
    private ClearPreview previewClear(String type, int stopAfter) {
        // A negative stopAfter scans everything; a positive one stops the pass early.
        ClearPreview preview = new ClearPreview();
        preview.stopAfter = stopAfter;
        this.performClear(type, preview);
        return preview;
    }

    /**
     * Renders a dry-run breakdown for the command sender. No messages-toggle
     * gating: the output goes only to the sender, never as a broadcast.
     */
    private void sendClearPreview(CommandSender sender, String type) {
        // Times the dry run and reports the duration in milliseconds.
        long startedAt = System.nanoTime();
        ClearPreview preview = this.previewClear(type, -1);
        long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L;
        sender.sendMessage(LangManager.get("commands.clear.preview.header", "{type}", type));
        if (preview.matched == 0) {
            sender.sendMessage(LangManager.get("commands.clear.preview.nothing"));
            return;
        }
        sender.sendMessage(LangManager.get("commands.clear.preview.summary",
                "{count}", String.valueOf(preview.total),
                "{items}", String.valueOf(preview.items),
                "{entities}", String.valueOf(preview.entities),
                "{matched}", String.valueOf(preview.matched),
                "{ms}", String.valueOf(elapsedMs)));
        // At least one line is shown, whatever the config says.
        int limit = Math.max(1, this.getConfig().getInt("dry-run.preview-top-entries", 10));
        // Sorted by count, largest first, with ties ordered by label.
        List<Map.Entry<String, Integer>> ranked = preview.byLabel.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder())
                        .thenComparing(Map.Entry.comparingByKey()))
                .collect(Collectors.toList());
        int rank = 1;
        for (Map.Entry<String, Integer> entry : ranked) {
            if (rank > limit) break;
            sender.sendMessage(LangManager.get("commands.clear.preview.line",
                    "{rank}", String.valueOf(rank++),
                    "{type}", entry.getKey(),
                    "{count}", String.valueOf(entry.getValue())));
        }
        // Tells how many labels did not fit.
        if (ranked.size() > limit) {
            sender.sendMessage(LangManager.get("commands.clear.preview.more",
                    "{count}", String.valueOf(ranked.size() - limit)));
        }
        // Worlds are listed largest count first.
        String worlds = preview.byWorld.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .map(worldEntry -> worldEntry.getKey() + ": " + worldEntry.getValue())
                .collect(Collectors.joining(", "));
        sender.sendMessage(LangManager.get("commands.clear.preview.worlds", "{worlds}", worlds));
        sender.sendMessage(LangManager.get("commands.clear.preview.footer"));
    }

    /**
     * Summarizes the metrics history for the given window. The query runs async;
     * the result is rendered back on the main thread.
     */
    private void sendMetricsHistory(CommandSender sender, String windowArg) {
        // A missing or disabled manager means history is off.
        if (this.metricsHistoryManager == null || !this.metricsHistoryManager.isEnabled()) {
            sender.sendMessage(LangManager.getWithPrefix("errors.feature-disabled", "{feature}", "metrics history"));
            return;
        }
        // A non-positive window means the argument did not parse.
        long window = MetricsHistoryManager.parseWindow(windowArg);
        if (window <= 0L) {
            sender.sendMessage(LangManager.getWithPrefix("errors.usage", "{usage}",
                    "/clearlag history <30m|24h|7d>"));
            return;
        }
        // Bucket count clamped to 4 through 48.
        int buckets = Math.max(4, Math.min(48, this.getConfig().getInt("metrics-history.trend-buckets", 24)));
        sender.sendMessage(LangManager.getWithPrefix("commands.history.querying", "{window}", windowArg));
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            MetricsHistoryManager.Summary summary = this.metricsHistoryManager.summarize(window, buckets);
            Bukkit.getScheduler().runTask(this, () -> this.renderMetricsHistory(sender, windowArg, summary));
        });
    }

    /**
     * Renders the summary lines; a negative average CPU or a non-positive maximum CPU shows N/A.
     */
    private void renderMetricsHistory(CommandSender sender, String windowArg, MetricsHistoryManager.Summary s) {
        sender.sendMessage(LangManager.get("commands.history.header", "{window}", windowArg));
        if (s.isEmpty()) {
            sender.sendMessage(LangManager.get("commands.history.no-data"));
            return;
        }
        DecimalFormat df = new DecimalFormat("#.##");
        SimpleDateFormat timeFmt = new SimpleDateFormat("dd.MM. HH:mm");
        sender.sendMessage(LangManager.get("commands.history.samples",
                "{samples}", String.valueOf(s.samples),
                "{from}", timeFmt.format(new Date(s.fromMillis)),
                "{to}", timeFmt.format(new Date(s.toMillis))));

        sender.sendMessage(LangManager.get("commands.history.tps",
                "{avg}", df.format(s.avgTps), "{min}", df.format(s.minTps)));
        sender.sendMessage(LangManager.get("commands.history.trend",
                "{sparkline}", buildTpsSparkline(s.tpsBuckets)));

        sender.sendMessage(LangManager.get("commands.history.mspt",
                "{avg}", df.format(s.avgMspt), "{max}", df.format(s.maxMspt)));
        sender.sendMessage(LangManager.get("commands.history.cpu",
                "{avg}", s.avgCpu < 0 ? "N/A" : df.format(s.avgCpu),
                "{max}", s.maxCpu <= 0 ? "N/A" : df.format(s.maxCpu)));
        sender.sendMessage(LangManager.get("commands.history.ram",
                "{avg}", df.format(s.avgRamUsedMb), "{max}", df.format(s.maxRamUsedMb)));

        sender.sendMessage(LangManager.get("commands.history.entities",
                "{avg}", df.format(s.avgEntities), "{max}", String.valueOf(s.maxEntities),
                "{items_avg}", df.format(s.avgItems), "{items_max}", String.valueOf(s.maxItems)));
        sender.sendMessage(LangManager.get("commands.history.chunks",
                "{avg}", df.format(s.avgChunks), "{max}", String.valueOf(s.maxChunks)));
        sender.sendMessage(LangManager.get("commands.history.players",
                "{avg}", df.format(s.avgPlayers), "{max}", String.valueOf(s.maxPlayers)));

        if (s.worstBucketMillis > 0) {
            sender.sendMessage(LangManager.get("commands.history.worst",
                    "{time}", timeFmt.format(new Date(s.worstBucketMillis)),
                    "{tps}", df.format(s.worstBucketTps)));
        }
    }

    /**
     * Maps each bucket's TPS divided by 20 onto eight bar heights and colours it like formatTPS.
     * 15 TPS gives 0.75 × 7 = 5.25, rounded to index 5, in yellow. Missing or NaN buckets show a
     * grey dot.
     */
    private String buildTpsSparkline(List<Double> buckets) {
        if (buckets == null || buckets.isEmpty()) return "";
        char[] ramp = {'▁','▂','▃','▄','▅','▆','▇','█'};
        StringBuilder sb = new StringBuilder();
        for (Double v : buckets) {
            if (v == null || Double.isNaN(v)) { sb.append(ChatColor.DARK_GRAY).append('·'); continue; }
            // Clamped so TPS above 20 or below 0 stays within the eight heights.
            double clamped = Math.max(0, Math.min(1, v / 20.0));
            int idx = (int) Math.round(clamped * (ramp.length - 1));
            ChatColor col = v >= 18.0 ? ChatColor.GREEN : v >= 15.0 ? ChatColor.YELLOW : ChatColor.RED;
            sb.append(col).append(ramp[idx]);
        }
        sb.append(ChatColor.RESET);
        return sb.toString();
    }

    /**
     * Form with the global list, used by the manual scopes.
     */
    private boolean isItemExcluded(Item item) {
        return isItemExcluded(item, excludedItems);
    }

    /**
     * Custom content drops count as excluded when their hooks are on; otherwise the material name
     * is looked up in the list. A drop without a stack or type is not excluded.
     */
    private boolean isItemExcluded(Item item, List<String> itemList) {
        if (item.getItemStack() == null || item.getItemStack().getType() == null) {
            return false;
        }
        if (hookExcludeNexoOraxenFromClear && hookManager != null
                && hookManager.isNexoOrOraxenCustomItem(item.getItemStack())) {
            return true;
        }
        if (hookExcludeItemsAdderFromClear && hookManager != null
                && hookManager.isItemsAdderCustomItem(item.getItemStack())) {
            return true;
        }
        return itemList.contains(item.getItemStack().getType().name());
    }

    /**
     * Form with the global list and the global list mode.
     */
    private boolean shouldClearAutoItem(Item item) {
        return shouldClearAutoItem(item, excludedItems, autoClearUseExcludeLists);
    }

    /**
     * In exclude-list mode an unlisted drop is cleared; in whitelist mode only listed drops are.
     * With a list holding DIAMOND, the first keeps diamonds and the second clears nothing but
     * diamonds. Custom content drops and drops without a stack are not cleared.
     */
    private boolean shouldClearAutoItem(Item item, List<String> itemList, boolean useExcludeListMode) {
        if (item.getItemStack() == null || item.getItemStack().getType() == null) {
            return false;
        }
        if (hookExcludeNexoOraxenFromClear && hookManager != null
                && hookManager.isNexoOrOraxenCustomItem(item.getItemStack())) {
            return false;
        }
        if (hookExcludeItemsAdderFromClear && hookManager != null
                && hookManager.isItemsAdderCustomItem(item.getItemStack())) {
            return false;
        }
        boolean listed = itemList.contains(item.getItemStack().getType().name());
        return useExcludeListMode ? !listed : listed;
    }

    /**
     * Form with the global list.
     */
    private boolean isEntityExcluded(Entity entity) {
        return isEntityExcluded(entity, excludedEntities);
    }

    /**
     * Copper golems, hook-protected entities, armor stands and item frames count as excluded
     * before the list is checked.
     */
    private boolean isEntityExcluded(Entity entity, List<String> entityList) {
        if (entity.getType().name().equalsIgnoreCase("COPPER_GOLEM")) {
            return true;
        }
        if (isEntityProtectedByHooks(entity, "clear")) {
            return true;
        }
        if (entity instanceof ArmorStand || entity instanceof ItemFrame) {
            return true;
        }
        return entityList.contains(entity.getType().name());
    }

    /**
     * Form with the global list and mode.
     */
    private boolean shouldClearAutoEntity(Entity entity) {
        return shouldClearAutoEntity(entity, excludedEntities, autoClearUseExcludeLists);
    }

    /**
     * Same fixed exclusions, then the list mode applied as in shouldClearAutoItem.
     */
    private boolean shouldClearAutoEntity(Entity entity, List<String> entityList, boolean useExcludeListMode) {
        if (entity.getType().name().equalsIgnoreCase("COPPER_GOLEM")) {
            return false;
        }
        if (isEntityProtectedByHooks(entity, "clear")) {
            return false;
        }
        if (entity instanceof ArmorStand || entity instanceof ItemFrame) {
            return false;
        }
        boolean listed = entityList.contains(entity.getType().name());
        return useExcludeListMode ? !listed : listed;
    }

    /**
     * A mob that will not despawn when far away counts as persistent; any failure counts as not
     * persistent.
     */
    private boolean isVanillaPersistent(LivingEntity mob) {
        try {
            return !mob.getRemoveWhenFarAway();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isExcludedMob(LivingEntity mob, String category) {
        return excludedMobReason(mob, category) != null;
    }

    /**
     * Returns the first matching exclusion reason for the category, or null. In auto-clear and
     * kill-mobs a breedable mob whose type is on the bypass list, or that came from a spawner,
     * returns null at once, so the tagged check after it is not reached. "bred" covers any
     * Breedable mob, bred or not. Unknown categories return null.
     */
    private String excludedMobReason(LivingEntity mob, String category) {
        switch (category) {
            case "auto-clear":
                if (autoClearExcludeNamed && mob.getCustomName() != null) return "named";
                if (autoClearExcludeBred && mob instanceof Breedable) {
                    if (autoClearBypassBred.contains(mob.getType().name())) return null;
                    if (isSpawnerSpawned(mob)) return null;
                    return "bred";
                }
                if (autoClearExcludeTagged && mob.getScoreboardTags().contains("clearlag_exclude")) return "tagged";
                break;
            case "kill-mobs":
                if (killMobsExcludeNamed && mob.getCustomName() != null) return "named";
                if (killMobsExcludeBred && mob instanceof Breedable) {
                    if (killMobsBypassBred.contains(mob.getType().name())) return null;
                    if (isSpawnerSpawned(mob)) return null;
                    return "bred";
                }
                if (killMobsExcludeTagged && mob.getScoreboardTags().contains("clearlag_exclude")) return "tagged";
                break;
            case "ai-optimization":
                if (aiOptimizationExcludeNamed && mob.getCustomName() != null) return "named";
                // This category has no bypass list or spawner exception.
                if (aiOptimizationExcludeBred && mob instanceof Breedable) return "bred";
                if (aiOptimizationExcludeTagged && mob.getScoreboardTags().contains("clearlag_exclude")) return "tagged";
                if (hookLmExcludeFromAI && hookManager != null && hookManager.isLevelledMob(mob)) return "levelledmobs";
                if (isEntityProtectedByHooks(mob, "ai")) return "hook";
                break;
            case "mob-spawn-limiter":
                if (mobMigrationExcludeNamed && mob.getCustomName() != null) return "named";
                if (mobMigrationExcludeBred && mob instanceof Breedable) return "bred";
                if (mobMigrationExcludeTagged && mob.getScoreboardTags().contains("clearlag_exclude")) return "tagged";
                break;
        }
        return null;
    }

    /**
     * Removes mobs by category: "all", "evil" (listed by isHostile) or "good" (everything else).
     * Internal and external stacks are handled before the type filter and credited by their size,
     * so they are removed whatever mobType is; internal stacks also skip the exclusion checks.
     * Other mobs pass the exclusions, hooks and levelled-mob check first.
     */
    public int killMobs(String mobType) {
        int killedCount = 0;

        for (World world : Bukkit.getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                // Players, armor stands, item frames and copper golems are never removed here.
                if (entity.getType() == EntityType.PLAYER || entity instanceof ArmorStand || entity instanceof ItemFrame || entity.getType().name().equalsIgnoreCase("COPPER_GOLEM")) {
                    continue;
                }
                int internalStackSize = getInternalStackSize(entity);
                if (internalStackSize > 1) {
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount += internalStackSize;
                    }
                    continue;
                }
                if (isExcludedMob(entity, "kill-mobs") || isEntityProtectedByHooks(entity, "kill")) {
                    continue;
                }
                if (hookManager != null && hookManager.isExternallyStacked(entity)) {
                    int stackSize = hookManager.getExternalStackSize(entity);
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount += stackSize;
                    }
                    continue;
                }
                if (hookLmExcludeFromKill && hookManager != null && hookManager.isLevelledMob(entity)) {
                    continue;
                }
                boolean isHostile = isHostile(entity.getType());
                if (mobType.equals("all")) {
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount++;
                    }
                } else if (mobType.equals("evil") && isHostile) {
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount++;
                    }
                } else if (mobType.equals("good") && !isHostile) {
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount++;
                    }
                }
            }
        }

        return killedCount;
    }

    /**
     * Fixed list of hostile types used by killmobs, the spawn limiter and the enforcement task;
     * any type not listed counts as passive.
     */
    private boolean isHostile(EntityType type) {
        switch (type) {
            case ZOMBIE:
            case SKELETON:
            case CREEPER:
            case SPIDER:
            case ENDERMAN:
            case WITCH:
            case BLAZE:
            case GHAST:
            case MAGMA_CUBE:
            case SLIME:
            case WITHER_SKELETON:
            case ZOMBIFIED_PIGLIN:
            case HUSK:
            case STRAY:
            case DROWNED:
            case PHANTOM:
            case PILLAGER:
            case RAVAGER:
            case VINDICATOR:
            case EVOKER:
            case SHULKER:
            case GUARDIAN:
            case ELDER_GUARDIAN:
            case ENDER_DRAGON:
            case WITHER:
            case PIGLIN_BRUTE:
            case HOGLIN:
            case ZOGLIN:
                return true;
            default:
                return false;
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        // Death drops are left out of merging so their protection timestamps stay with them.
        if (!itemMergeEnabled || event.getEntity().hasMetadata("clearlag_death_drop_time")) return;
        final Item newItem = event.getEntity();
        // The delay is in ticks. The item is checked again when the task runs, because it may have
        // been picked up or merged in the meantime, or flagged as a death drop after its spawn.
        if (itemMergeDelay <= 0) {
            mergeNearbyItems(newItem);
        } else {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (newItem.isValid() && !newItem.hasMetadata("clearlag_death_drop_time")) {
                        mergeNearbyItems(newItem);
                    }
                }
            }.runTaskLater(this, itemMergeDelay);
        }
    }

    /**
     * Merges similar drops around baseItem into it. Without smart stacking the base fills up to
     * the stack size and the rest stays on the neighbour: with a limit of 64, base 40 and
     * neighbour 30, the base becomes 64, the neighbour keeps 6 and the merge ends. With smart
     * stacking and no fixed cap the neighbour is absorbed whole and the total is stored on one
     * physical item.
     */
    private void mergeNearbyItems(Item baseItem) {
        if (baseItem == null || !baseItem.isValid()) return;
        if (isPluginDisplayItem(baseItem)) return;
        ItemStack baseStack = baseItem.getItemStack();
        if (baseStack == null) return;
        int baseAmount = getItemStackSize(baseItem);
        int maxStackSize = baseStack.getMaxStackSize();
        int effectiveMaxStackSize = maxStackSize;
        // A fixed cap replaces the material's stack size, so with a cap of 512 merges can pass 64.
        if (itemMaxStackLimitEnabled) effectiveMaxStackSize = itemMaxStackLimit;

        // A base already at the cap merges nothing.
        if (baseAmount >= effectiveMaxStackSize) return;

        Collection<Entity> nearbyEntities = baseItem.getNearbyEntities(itemMergeRadius, itemMergeRadius, itemMergeRadius);

        for (Entity entity : nearbyEntities) {
            if (!(entity instanceof Item targetItem)) continue;
            if (!targetItem.isValid() || targetItem.equals(baseItem)) continue;
            if (targetItem.hasMetadata("clearlag_death_drop_time") || isPluginDisplayItem(targetItem)) continue;
            ItemStack targetStack = targetItem.getItemStack();
            // isSimilar compares everything but the amount, so differently named or enchanted
            // stacks stay apart.
            if (targetStack == null || !baseStack.isSimilar(targetStack)) continue;
            int targetAmount = getItemStackSize(targetItem);
            boolean canMergeCompletely = (itemSmartStackingEnabled && !itemMaxStackLimitEnabled) || (baseAmount + targetAmount <= effectiveMaxStackSize);
            if (canMergeCompletely) {
                int newBaseAmount = baseAmount + targetAmount;
                setItemStackState(baseItem, newBaseAmount);
                removeForLagClear(targetItem, "item-merge-optimization");
                debugLog("Merged " + targetAmount + " of " + baseStack.getType().name() + " into existing item stack. Total count: " + newBaseAmount);
                baseAmount = newBaseAmount;
                // Without smart stacking a full base ends the loop; with smart stacking and a
                // fixed cap, the next similar drop ends it through the partial branch instead.
                if (!itemSmartStackingEnabled && baseAmount >= effectiveMaxStackSize) return;
            } else {
                // A partial fill that moves nothing still ends the loop.
                int amountToMove = effectiveMaxStackSize - baseAmount;
                if (amountToMove > 0) {
                    int newBaseAmount = effectiveMaxStackSize;
                    int newTargetAmount = targetAmount - amountToMove;
                    setItemStackState(baseItem, newBaseAmount);
                    setItemStackState(targetItem, newTargetAmount);
                    debugLog("Filled stack of " + baseStack.getType().name() + " (Max: " + effectiveMaxStackSize + "). Remainder: " + newTargetAmount);
                }
                return;
            }
        }
    }

    /**
     * OAK_LOG becomes "Oak Log"; empty words from doubled underscores are skipped.
     */
    private String getFormattedMaterialName(Material material) {
        String name = material.name().replace("_", " ").toLowerCase();
        StringBuilder capitalized = new StringBuilder();
        for (String word : name.split(" ")) {
            if (!word.isEmpty()) {
                capitalized.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }
        return capitalized.toString().trim();
    }

    /**
     * Name shown on a drop holding more than its stack size, built from the merge name format.
     */
    private String formatItemStackName(Material type, int count) {
        String materialName = getFormattedMaterialName(type);
        return ChatColor.translateAlternateColorCodes('&', itemMergeNameFormat
                .replace("{type}", materialName)
                .replace("{count}", String.valueOf(count)));
    }

    /**
     * Real count of a drop: stored metadata, then the persistent key, then the physical amount; 0
     * for a null drop or stack.
     */
    private int getItemStackSize(Item item) {
        if (item == null) return 0;
        if (item.hasMetadata(INTERNAL_STACK_METADATA)) {
            return Math.max(1, item.getMetadata(INTERNAL_STACK_METADATA).get(0).asInt());
        }
        if (internalStackSizeKey != null) {
            Integer pValue = item.getPersistentDataContainer().get(internalStackSizeKey, PersistentDataType.INTEGER);
            if (pValue != null) {
                return Math.max(1, pValue);
            }
        }
        ItemStack stack = item.getItemStack();
        return stack != null ? stack.getAmount() : 0;
    }

    /**
     * Stores a count on a drop. Counts within the material's stack size become the physical amount
     * and clear any stored state; larger ones keep one physical item and store the count, so 70
     * cobblestone shows as one item named with 70.
     */
    private void setItemStackState(Item item, int stackSize) {
        if (item == null) return;
        ItemStack stack = item.getItemStack();
        if (stack == null) return;
        int maxStackSize = stack.getMaxStackSize();
        if (stackSize <= maxStackSize) {
            clearItemStackState(item);
            stack.setAmount(stackSize);
            item.setItemStack(stack);
        } else {
            // Oversized stacks keep one physical item and store the real count in metadata and PDC
            item.setMetadata(INTERNAL_STACK_METADATA, new FixedMetadataValue(this, stackSize));
            item.addScoreboardTag(INTERNAL_STACK_TAG);
            if (internalStackSizeKey != null) {
                item.getPersistentDataContainer().set(internalStackSizeKey, PersistentDataType.INTEGER, stackSize);
            }
            stack.setAmount(1);
            item.setItemStack(stack);
            item.setCustomName(formatItemStackName(stack.getType(), stackSize));
            item.setCustomNameVisible(itemMergeNameVisible);
        }
    }

    private void clearItemStackState(Item item) {
        if (item == null) return;
        item.removeMetadata(INTERNAL_STACK_METADATA, this);
        item.removeScoreboardTag(INTERNAL_STACK_TAG);
        if (internalStackSizeKey != null) {
            item.getPersistentDataContainer().remove(internalStackSizeKey);
        }
        item.setCustomName(null);
        item.setCustomNameVisible(false);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!antiPhysicsAbuseEnabled || event.getEntityType() != EntityType.FALLING_BLOCK) return;
        FallingBlock fallingBlock = (FallingBlock) event.getEntity();
        Material type = fallingBlock.getBlockData().getMaterial();
        if (!physicsBlockList.contains(type)) return;
        if (physicsLimited) {
            if (physicsAction.equalsIgnoreCase("CONVERT_TO_ITEMS")) {
                event.setCancelled(true);
                Location loc = event.getLocation();
                loc.getWorld().dropItemNaturally(loc, new ItemStack(type, 1));
            } else if (physicsAction.equalsIgnoreCase("LIMIT")) {
                event.setCancelled(true);
            }
        } else {
            fallingBlockCounter.incrementAndGet();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // When a stacked mob dies, a new mob of the same type and age is spawned one tick later at
        // the death spot with the count one lower. A stack of 5 leaves a mob carrying 4; a stack
        // of 2 leaves a plain mob, since setInternalStackState ignores a size of 1.
        LivingEntity mob = event.getEntity();
        int stackSize = getInternalStackSize(mob);

        if (stackSize <= 1) return;

        if (stackSize > 1) {
            final int newSize = stackSize - 1;
            final Location loc = mob.getLocation();
            final EntityType type = mob.getType();
            final boolean isBaby = (mob instanceof Ageable) && !((Ageable) mob).isAdult();

            // Respawn the rest of the stack one tick later
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Nothing is spawned if the chunk has unloaded in the meantime, and that
                    // stack's remaining count is not restored.
                    if (!loc.getChunk().isLoaded()) return;
                    LivingEntity newMob = (LivingEntity) loc.getWorld().spawnEntity(loc, type);
                    if (newMob instanceof Ageable && isBaby) {
                        ((Ageable) newMob).setBaby();
                    }
                    ClearLag.this.setInternalStackState(newMob, newSize);
                }
            }.runTaskLater(ClearLag.this, 1L);
        }
    }

    // Re-drops the death items one tick later, tagged with their drop time
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!deathItemProtectionEnabled) {
            return;
        }
        if (event.getDrops().isEmpty()) {
            return;
        }

        // Copies the drops and clears the event list, so the server drops nothing itself and the
        // copies are dropped next tick with the death time attached. The time is metadata only, so
        // it does not survive a restart.
        final Player player = event.getEntity();
        final List<ItemStack> drops = new ArrayList<>(event.getDrops());
        event.getDrops().clear();
        final long dropTime = System.currentTimeMillis();

        new BukkitRunnable() {
            @Override
            public void run() {
                for (ItemStack itemStack : drops) {
                    if (itemStack == null || itemStack.getType() == Material.AIR) {
                        continue;
                    }
                    Item droppedItem = player.getWorld().dropItem(player.getLocation(), itemStack);
                    if (droppedItem != null) {
                        droppedItem.setMetadata("clearlag_death_drop_time", new FixedMetadataValue(plugin, dropTime));
                    }
                }
            }
        }.runTaskLater(this, 1L);
    }

    // Handles server Operator notifications upon joining
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Notifies operators of an available update a few seconds after they join.
        if (updateAvailable && event.getPlayer().isOp()) {
            Player player = event.getPlayer();
            new BukkitRunnable() {
                @Override
                public void run() {
                    player.sendMessage(LangManager.get("update.header"));
                    player.sendMessage(LangManager.get("update.outdated"));
                    player.sendMessage(LangManager.get("update.current-version", "{current}", getDescription().getVersion()));
                    player.sendMessage(LangManager.get("update.new-version", "{new}", newVersionString));
                    player.sendMessage(LangManager.get("update.download", "{url}", "https://modrinth.com/plugin/clearlag++"));
                    player.sendMessage(LangManager.get("update.header"));
                }
            }.runTaskLater(plugin, 60L); // 60 ticks = 3 seconds
        }
    }

    // Cancels Commands (Blocking)
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Operators and holders of the bypass permission are never filtered.
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("clearlag.bypass.commandblock")) {
            return;
        }

        // The first word of the line, lower-cased and without its slash: "/Bukkit:Help me" gives
        // "bukkit:help", which is checked as is and then as "help".
        String commandMessage = event.getMessage().toLowerCase();
        String command = commandMessage.split(" ")[0];

        if (command.startsWith("/")) {
            command = command.substring(1);
        }

        if (blockVersionCommand && (command.equals("version") || command.equals("ver") || command.equals("bukkit:version") || command.equals("bukkit:ver"))) {
            event.setCancelled(true);
        }

        if (blockPluginsCommand && (command.equals("plugins") || command.equals("pl") || command.equals("bukkit:plugins") || command.equals("bukkit:pl"))) {
            event.setCancelled(true);
        }

        // The blacklist is consulted only if the built-in blocks did not already cancel.
        if (!event.isCancelled() && !blacklistedCommands.isEmpty()) {
            if (blacklistedCommands.contains(command)) {
                event.setCancelled(true);
            } else {
                // Check for commands without a namespace (e.g., bukkit:help -> help)
                int colonIndex = command.indexOf(':');
                // A colon at the very end leaves nothing after it, so that case is not split.
                if (colonIndex != -1 && colonIndex < command.length() - 1) {
                    String cmdWithoutNamespace = command.substring(colonIndex + 1);
                    if (blacklistedCommands.contains(cmdWithoutNamespace)) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    // Hides Commands (Tab Completion / Stealth)
    @EventHandler
    public void onPlayerCommandSend(PlayerCommandSendEvent event) {
        // Removes the same commands from the list sent to the client for tab completion, with the
        // same exemptions and namespace handling as the preprocess handler.
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("clearlag.bypass.commandblock")) {
            return;
        }

        Collection<String> commands = event.getCommands();

        if (blockVersionCommand) {
            commands.removeIf(cmd -> cmd.equalsIgnoreCase("version") || cmd.equalsIgnoreCase("ver") || cmd.equalsIgnoreCase("bukkit:version") || cmd.equalsIgnoreCase("bukkit:ver"));
        }

        if (blockPluginsCommand) {
            commands.removeIf(cmd -> cmd.equalsIgnoreCase("plugins") || cmd.equalsIgnoreCase("pl") || cmd.equalsIgnoreCase("bukkit:plugins") || cmd.equalsIgnoreCase("bukkit:pl"));
        }

        if (!blacklistedCommands.isEmpty()) {
            commands.removeIf(cmd -> {
                String lowerCmd = cmd.toLowerCase(Locale.ROOT);
                if (blacklistedCommands.contains(lowerCmd)) return true;

                int colonIndex = lowerCmd.indexOf(':');
                if (colonIndex != -1 && colonIndex < lowerCmd.length() - 1) {
                    String cmdWithoutNamespace = lowerCmd.substring(colonIndex + 1);
                    return blacklistedCommands.contains(cmdWithoutNamespace);
                }
                return false;
            });
        }
    }

    // Central handler for all redstone-based optimizations
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        // Three steps in order: a chunk frozen by the clock detector keeps its old current; then
        // the per-tick cap freezes events beyond redstoneMaxUpdatesPerTick; only events passing
        // both are counted for the detector.
        boolean fastClock = fastClockDetectorEnabled;
        boolean redstoneOpt = redstoneOptimizationEnabled && redstoneMaxUpdatesPerTick > 0;

        if (!fastClock && !redstoneOpt) {
            return;
        }

        Chunk chunk = event.getBlock().getChunk();

        // --- Clock Detector Logic ---
        if (fastClock) {
            if (blockedRedstoneChunks.containsKey(chunk)) {
                long expiryTime = blockedRedstoneChunks.get(chunk);
                if (System.currentTimeMillis() < expiryTime) {
                    // Keeping the old current stops the change without cancelling the event.
                    event.setNewCurrent(event.getOldCurrent());
                    return;
                } else {
                    // Expired freezes are removed here as well as in the detector task.
                    blockedRedstoneChunks.remove(chunk);
                }
            }
        }

        // --- Redstone Optimization (Updates per Tick) ---
        if (redstoneOpt) {
            long gameTime = event.getBlock().getWorld().getGameTime();
            // With a cap of 100, the 101st event in a chunk within the same game tick is frozen.
            long[] counter = redstoneTickCounts.computeIfAbsent(chunk, k -> new long[]{gameTime, 0});
            if (counter[0] != gameTime) {
                counter[0] = gameTime;
                counter[1] = 0;
            }

            counter[1]++;
            if (counter[1] > redstoneMaxUpdatesPerTick) {
                event.setNewCurrent(event.getOldCurrent());
                return;
            }
        }

        // --- Record activity for Clock Detector ---
        if (fastClock) {
            chunkRedstoneActivations.computeIfAbsent(chunk, k -> new AtomicInteger(0)).incrementAndGet();
        }
    }

    // Limits the speed of hopper transfers
    @EventHandler(ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Allows one transfer per cooldown per source hopper; earlier moves are cancelled.
        if (!hopperOptimizationEnabled || hopperTransferCooldownMs <= 0) {
            return;
        }

        if (event.getSource().getType() != InventoryType.HOPPER) {
            return;
        }

        org.bukkit.inventory.Inventory sourceInventory = event.getSource();
        // Inventories without a location are not throttled.
        Location loc = sourceInventory.getLocation();
        if (loc == null) {
            return;
        }

        long now = System.currentTimeMillis();
        Long last = lastHopperMove.get(loc);
        if (last != null && (now - last) < hopperTransferCooldownMs) {
            event.setCancelled(true);
            return;
        }

        lastHopperMove.put(loc, now);

        // Clean up old entries
        if (lastHopperMove.size() > 10000) {
            // Entries older than four cooldowns are dropped; with 400 ms that is 1.6 s.
            lastHopperMove.values().removeIf(t -> now - t > hopperTransferCooldownMs * 4);
        }
    }

    // Limits the height of growing farm blocks like cactus and sugarcane
    @EventHandler(ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        if (!farmLimiterEnabled || farmMaxHeight <= 0 || farmLimiterBlocks.isEmpty()) {
            return;
        }

        Material growingType = event.getNewState().getType();
        if (!farmLimiterBlocks.contains(growingType)) {
            return;
        }

        // Counts blocks of the same type below the growing block, stopping once the limit is
        // reached. With a limit of 3, growth on a 3-block column gives 3 + 1 = 4 and is cancelled;
        // on a 2-block column it is allowed.
        int belowCount = 0;
        Block below = event.getBlock().getRelative(BlockFace.DOWN);
        while (below.getType() == growingType) {
            belowCount++;
            if (belowCount >= farmMaxHeight) break; // Early exit for performance
            below = below.getRelative(BlockFace.DOWN);
        }

        if (belowCount + 1 > farmMaxHeight) {
            event.setCancelled(true);
        }
    }

    // Limits the speed of liquid flow, preventing lag from large water/lava flows
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        if (!liquidFlowLimiterEnabled) {
            return;
        }

        World world = event.getBlock().getWorld();

        // Check if the world is already temporarily blocked
        if (blockedFlowWorlds.containsKey(world)) {
            long expiryTime = blockedFlowWorlds.get(world);
            if (System.currentTimeMillis() < expiryTime) {
                event.setCancelled(true);
                return;
            } else {
                blockedFlowWorlds.remove(world);
            }
        }

        // Increment flow update counter for the world
        worldFlowUpdates.computeIfAbsent(world, k -> new AtomicInteger(0)).incrementAndGet();
    }

    /**
     * Started from loadConfig only while the limiter is on; runs once a second.
     */
    private void startLiquidFlowCheckTask() {
        liquidFlowCheckTask = new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Counts are cleared on every run, so the threshold is flow updates per 20-tick
                // window; a world above it is blocked until its expiry time.
                for (Map.Entry<World, AtomicInteger> entry : worldFlowUpdates.entrySet()) {
                    if (entry.getValue().get() > liquidFlowThreshold) {
                        blockedFlowWorlds.put(entry.getKey(), now + liquidFlowBlockDuration * 1000L);
                        debugLog("Liquid flow blocked in world '" + entry.getKey().getName() + "' for " + liquidFlowBlockDuration + "s.");
                    }
                }
                worldFlowUpdates.clear();
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    // Controls the cooldown of Nether/End portals
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        // Applies the cooldown to players and to other entities by their own switches; an allowed
        // teleport starts a new cooldown, while a refused one leaves the expiry as it was.
        if (!portalCooldownEnabled) {
            return;
        }

        Entity entity = event.getEntity();

        // Check if the entity type should be affected by cooldown
        if (entity instanceof Player) {
            if (!portalCooldownPlayers) {
                return;
            }
        } else { // It's a mob
            if (!portalCooldownMobs) {
                return;
            }
        }

        UUID uuid = entity.getUniqueId();
        long now = System.currentTimeMillis();

        // Check if the entity is on cooldown
        if (teleportCooldowns.containsKey(uuid)) {
            long expiry = teleportCooldowns.get(uuid);
            if (now < expiry) {
                event.setCancelled(true);
                debugLog("Portal teleportation cancelled for " + entity.getType() + " (Cooldown active)");
                return;
            }
        }

        // Apply cooldown
        teleportCooldowns.put(uuid, now + (portalCooldownSeconds * 1000L));
    }

    public boolean isArmorStandLimitEnabled() { return armorStandLimitEnabled; }

    public int getArmorStandChunkLimit() { return armorStandChunkLimit; }

    public int getArmorStandGlobalLimit() { return armorStandGlobalLimit; }

    public boolean isItemFrameLimitEnabled() { return itemFrameLimitEnabled; }

    public int getItemFrameChunkLimit() { return itemFrameChunkLimit; }

    public int getItemFrameGlobalLimit() { return itemFrameGlobalLimit; }

    /**
     * Adds one to the chunk's and the global tally for the type and logs both in debug mode.
     */
    public void incrementEntityCount(Chunk chunk, EntityType type) {
        chunkEntityCounts.computeIfAbsent(chunk, k -> new ConcurrentHashMap<>()).merge(type, 1, Integer::sum);
        globalEntityCounts.merge(type, 1, Integer::sum);
        debugLog("Incremented " + type.name() + " in chunk " + chunk.getX() + "," + chunk.getZ() + ". Chunk count: " + getChunkEntityCount(chunk, type) + ", Global count: " + getGlobalEntityCount(type));
    }

    /**
     * Mirrors incrementEntityCount with -1.
     */
    public void decrementEntityCount(Chunk chunk, EntityType type) {
        chunkEntityCounts.computeIfAbsent(chunk, k -> new ConcurrentHashMap<>()).merge(type, -1, Integer::sum);
        globalEntityCounts.merge(type, -1, Integer::sum);
        debugLog("Decremented " + type.name() + " in chunk " + chunk.getX() + "," + chunk.getZ() + ". Chunk count: " + getChunkEntityCount(chunk, type) + ", Global count: " + getGlobalEntityCount(type));
    }

    /**
     * Zero when the chunk or type has no tally.
     */
    public int getChunkEntityCount(Chunk chunk, EntityType type) {
        return chunkEntityCounts.getOrDefault(chunk, new HashMap<>()).getOrDefault(type, 0);
    }

    public int getGlobalEntityCount(EntityType type) { return globalEntityCounts.getOrDefault(type, 0); }

    /**
     * Seeds a chunk's tallies from its current armor stands and item frames and adds them to the
     * global totals; a chunk already present is left alone, so its entities are not added twice.
     */
    public void initializeChunkCounts(Chunk chunk) {
        if (!chunkEntityCounts.containsKey(chunk)) {
            Map<EntityType, Integer> counts = new ConcurrentHashMap<>();
            for (Entity entity : chunk.getEntities()) {
                if (entity instanceof ArmorStand) {
                    counts.merge(EntityType.ARMOR_STAND, 1, Integer::sum);
                    globalEntityCounts.merge(EntityType.ARMOR_STAND, 1, Integer::sum);
                } else if (entity instanceof ItemFrame) {
                    counts.merge(EntityType.ITEM_FRAME, 1, Integer::sum);
                    globalEntityCounts.merge(EntityType.ITEM_FRAME, 1, Integer::sum);
                }
            }
            chunkEntityCounts.put(chunk, counts);
            debugLog("Initialized counts for chunk " + chunk.getX() + "," + chunk.getZ());
        }
    }

    /**
     * Removes a chunk's tallies and subtracts them from the global totals.
     */
    public void removeChunkCounts(Chunk chunk) {
        Map<EntityType, Integer> counts = chunkEntityCounts.remove(chunk);
        if (counts != null) {
            for (Map.Entry<EntityType, Integer> entry : counts.entrySet()) {
                globalEntityCounts.merge(entry.getKey(), -entry.getValue(), Integer::sum);
            }
            debugLog("Removed counts for chunk " + chunk.getX() + "," + chunk.getZ());
        }
    }

    public boolean isRedstoneOptimizationEnabled() { return redstoneOptimizationEnabled; }

    public boolean isMobSpawnLimitEnabled() { return mobSpawnLimitEnabled; }

    public int getHostileMobLimitPer4Chunks() { return hostileMobLimitPer4Chunks; }

    public int getPassiveMobLimitPer4Chunks() { return passiveMobLimitPer4Chunks; }

    public boolean isHopperOptimizationEnabled() { return hopperOptimizationEnabled; }

    public boolean isFarmLimiterEnabled() { return farmLimiterEnabled; }

    public boolean isMobAIOptimizationEnabled() { return mobAIOptimizationEnabled; }

    public int getLastClearItems() { return lastClearItems.get(); }

    public int getLastClearEntities() { return lastClearEntities.get(); }

    public int getLastClearTotal() { return lastClearTotal.get(); }

    public int getAutoUnloadEntityThreshold() { return autoUnloadEntityThreshold; }

    public int getLastUnloadCount() { return lastUnloadCount.get(); }

    public String getLastClearStats() { return lastClearStats; }

    // Access TPS via reflection for Spigot compatibility
    private double[] getSpigotTPS() {
        try {
            Method paperTpsMethod = Bukkit.getServer().getClass().getMethod("getTPS");
            Object tpsResult = paperTpsMethod.invoke(Bukkit.getServer());
            if (tpsResult instanceof double[]) {
                return (double[]) tpsResult;
            }
        } catch (Exception e) {
            // Ignore, then use fallback.
        }

        String[] possibleFields = {"recentTps", "tps", "f"};
        try {
            Object minecraftServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            // Fields are tried in the listed order, and the first double array wins.
            for (String fieldName : possibleFields) {
                try {
                    Field tpsField = minecraftServer.getClass().getDeclaredField(fieldName);
                    tpsField.setAccessible(true);
                    Object tpsValue = tpsField.get(minecraftServer);
                    if (tpsValue instanceof double[]) {
                        return (double[]) tpsValue;
                    }
                } catch (NoSuchFieldException ignored) {
                    // Continue to the next field
                }
            }
            if (debugModeEnabled) {
                getLogger().warning("ClearLag could not retrieve the TPS via reflection");
            }
            return new double[]{20.0, 20.0, 20.0};
        } catch (Exception fallbackEx) {
            return new double[]{20.0, 20.0, 20.0};
        }
    }

    // Current TPS capped at 20; 0 when the value is unusable
    public double getCurrentTps() {
        // Zero or NaN readings give 0, and readings above 20 are capped at 20.
        double tps = getSpigotTPS()[0];

        if (Double.isNaN(tps) || tps <= 0.0) {
            return 0.0;
        }

        return Math.min(20.0, tps);
    }

    /**
     * -1 until a sample exists.
     */
    public double getCachedCpuLoad() {
        Double value = cachedCpuLoad.get();
        return value == null ? -1.0 : value;
    }

    /**
     * Process CPU load as a percentage from the JVM bean; NaN or negative readings give 0, and -1
     * means the bean does not offer the value.
     */
    private double getProcessCpuLoad() {
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                double load = ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad();
                if (Double.isNaN(load) || load < 0) return 0.0;
                return load * 100.0;
            }
        } catch (Throwable t) {
            if (debugModeEnabled) {
                t.printStackTrace();
            }
        }
        return -1.0;
    }

    // Helper to average the last entries of a history list
    private String getAverage(List<Double> history, int seconds) {
        if (history == null || history.isEmpty() || seconds <= 0) {
            return "N/A";
        }

        List<Double> snapshot;
        synchronized (history) {
            int size = history.size();
            int startIndex = Math.max(0, size - seconds);
            snapshot = new ArrayList<>(history.subList(startIndex, size));
        }

        if (snapshot.isEmpty()) {
            return "N/A";
        }

        double sum = snapshot.stream().mapToDouble(Double::doubleValue).sum();
        double average = sum / snapshot.size();
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(average);
    }

    /**
     * Sampled off the main thread once a second; the monitor and commands read the cached value.
     */
    private void startCpuSamplingTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                cachedCpuLoad.set(getProcessCpuLoad());
            }
        }.runTaskTimerAsynchronously(this, 20L, 20L); // Runs every second
    }

    /**
     * Once a second: appends TPS, a tick time figure, cached CPU load and used memory to the
     * histories, dropping the oldest beyond HISTORY_SIZE, then may take a lag snapshot.
     */
    private void startPerformanceMonitoringTask() {
        startCpuSamplingTask();

        new BukkitRunnable() {
            @Override
            public void run() {
                double[] recentTps = getSpigotTPS();
                double tps = recentTps[0];
                if (tpsHistory.size() >= HISTORY_SIZE) tpsHistory.remove(0);
                tpsHistory.add(tps);

                // 50 divided by TPS: 20 TPS gives 2.5 and 10 gives 5.
                double mspt = 50.0 / tps;
                if (msptHistory.size() >= HISTORY_SIZE) msptHistory.remove(0);
                msptHistory.add(mspt);

                double cpuLoad = cachedCpuLoad.get();
                if (cpuHistory.size() >= HISTORY_SIZE) cpuHistory.remove(0);
                cpuHistory.add(cpuLoad);

                // Memory in MiB: allocated heap minus its free part.
                long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
                long freeMemory = Runtime.getRuntime().freeMemory() / 1048576;
                double usedMemory = totalMemory - freeMemory;
                if (ramHistory.size() >= HISTORY_SIZE) ramHistory.remove(0);
                ramHistory.add(usedMemory);

                // After recording TPS, check if lag snapshot should trigger
                if (lagSnapshotsEnabled && tps < lagSnapshotTpsThreshold) {
                    long nowTime = System.currentTimeMillis();
                    if (nowTime - lastLagSnapshotTime > lagSnapshotCooldownSeconds * 1000L) {
                        lastLagSnapshotTime = nowTime;
                        createLagSnapshot("Auto-Triggered (TPS: " + String.format("%.2f", tps) + ")");
                    }
                }
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    /**
     * Builds the bar and a timer at bossBarRefreshInterval ticks that refreshes the title, the
     * progress (TPS over 20, capped at 1) and, when dynamic, the colour. The bar has no players
     * until they use the bossbar command.
     */
    private void startBossBarTask() {
        performanceBossBar = Bukkit.createBossBar(ChatColor.GREEN + "Performance Meter", bossBarColor, bossBarStyle);

        bossBarTask = new BukkitRunnable() {
            @Override
            public void run() {
                double tps = getSpigotTPS()[0];
                long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
                long freeMemory = Runtime.getRuntime().freeMemory() / 1048576;
                long usedMemory = totalMemory - freeMemory;

                // Build compact title: TPS + RAM in one line
                String title = ChatColor.GRAY + "TPS: " + formatTPS(tps) +
                        ChatColor.DARK_GRAY + " | " +
                        ChatColor.GRAY + "RAM: " + ChatColor.WHITE + usedMemory + "MB" +
                        ChatColor.GRAY + "/" + totalMemory + "MB";

                performanceBossBar.setTitle(title);
                performanceBossBar.setProgress(Math.min(1.0, tps / 20.0));

                // Only update color if it actually changed
                if (bossBarDynamicColor) {
                    BarColor targetColor = tps >= 18.0 ? bossBarColorGood : (tps >= 15.0 ? bossBarColorWarning : bossBarColorBad);
                    if (performanceBossBar.getColor() != targetColor) {
                        performanceBossBar.setColor(targetColor);
                    }
                }
            }
        }.runTaskTimer(this, 0L, bossBarRefreshInterval);
    }

    /**
     * Green at 18 TPS or more, yellow at 15 or more, red below.
     */
    private String formatTPS(double tps) {
        if (tps >= 18.0) return ChatColor.GREEN + String.format("%.2f", tps);
        if (tps >= 15.0) return ChatColor.YELLOW + String.format("%.2f", tps);
        return ChatColor.RED + String.format("%.2f", tps);
    }

    /**
     * Seconds are left out once the uptime reaches a day: 90061000 ms gives "1d 1h 1m".
     */
    private String formatUptime(long ms) {
        long seconds = ms / 1000;
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (days > 0) return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h " + minutes + "m " + secs + "s";
        return minutes + "m " + secs + "s";
    }

    /**
     * Writes TPS, memory, per-world entity and chunk counts and the top five chunks to the
     * console, optionally to a timestamped file under snapshots, and to the webhook.
     * findLaggyChunks scans every loaded chunk on the calling thread, once here and again for the
     * webhook.
     */
    public void createLagSnapshot(String reason) {
        StringBuilder snapshot = new StringBuilder();
        snapshot.append("--- Lag Snapshot ---\n");
        snapshot.append("Reason: ").append(reason).append("\n");
        snapshot.append("Time: ").append(new Date()).append("\n\n");

        // TPS
        double[] tps = getSpigotTPS();
        snapshot.append("TPS (1m, 5m, 15m): ").append(String.format("%.2f, %.2f, %.2f", tps[0], tps[1], tps[2])).append("\n");

        // Memory
        long totalMem = Runtime.getRuntime().totalMemory() / 1048576;
        long freeMem = Runtime.getRuntime().freeMemory() / 1048576;
        snapshot.append("RAM: ").append(totalMem - freeMem).append("MB / ").append(totalMem).append("MB\n");

        // Entities
        int totalEntities = 0;
        int totalLoadedChunks = 0;
        for (World world : Bukkit.getWorlds()) {
            int worldEntities = world.getEntities().size();
            int worldChunks = world.getLoadedChunks().length;
            totalEntities += worldEntities;
            totalLoadedChunks += worldChunks;
            snapshot.append("World '").append(world.getName()).append("': ").append(worldEntities).append(" entities, ").append(worldChunks).append(" loaded chunks\n");
        }
        snapshot.append("\nTotal Entities: ").append(totalEntities).append("\n");
        snapshot.append("Total Loaded Chunks: ").append(totalLoadedChunks).append("\n");

        // Laggy Chunks
        snapshot.append("\nTop Laggy Chunks (Entity Count):\n");
        findLaggyChunks(5).forEach(data -> snapshot.append("- [").append(data.worldName).append("] ").append(data.x).append(", ").append(data.z).append(": ").append(data.entityCount).append(" entities\n"));

        String result = snapshot.toString();
        getLogger().info(result);

        if (lagSnapshotSaveToFile) {
            File snapshotDir = new File(getDataFolder(), "snapshots");
            if (!snapshotDir.exists()) {
                snapshotDir.mkdirs();
            }
            // File name from local time to the second; two snapshots in the same second share a
            // name.
            String fileName = "snapshot_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".txt";
            File snapshotFile = new File(snapshotDir, fileName);
            try (FileWriter writer = new FileWriter(snapshotFile)) {
                writer.write(result);
            } catch (IOException e) {
                getLogger().severe("Could not save lag snapshot to file: " + e.getMessage());
            }
        }

        if (discordWebhookEnabled && !discordWebhookUrl.isEmpty()) {
            sendLagSnapshotEmbed(reason, tps, totalEntities, totalLoadedChunks, findLaggyChunks(3));
        }
    }

    /**
     * Builds one embed with reason, TPS, memory, totals and the top chunks and sends it as JSON.
     */
    private void sendLagSnapshotEmbed(String reason, double[] tps, int totalEntities, int totalLoadedChunks, List<ChunkData> topChunks) {
        long totalMem = Runtime.getRuntime().totalMemory() / 1048576;
        long freeMem = Runtime.getRuntime().freeMemory() / 1048576;
        long usedMem = totalMem - freeMem;

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "⚠️ Lag Snapshot Triggered");
        embed.addProperty("color", 15158332); // red
        // The 'Z' suffix marks UTC, so format in UTC
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String isoTime = isoFormat.format(new Date());
        embed.addProperty("timestamp", isoTime);

        JsonArray fields = new JsonArray();

        JsonObject reasonField = new JsonObject();
        reasonField.addProperty("name", "Reason");
        reasonField.addProperty("value", reason);
        reasonField.addProperty("inline", false);
        fields.add(reasonField);

        JsonObject tpsField = new JsonObject();
        tpsField.addProperty("name", "TPS (1m / 5m / 15m)");
        tpsField.addProperty("value", String.format("%.2f / %.2f / %.2f", tps[0], tps[1], tps[2]));
        tpsField.addProperty("inline", true);
        fields.add(tpsField);

        JsonObject ramField = new JsonObject();
        ramField.addProperty("name", "RAM");
        ramField.addProperty("value", usedMem + " MB / " + totalMem + " MB");
        ramField.addProperty("inline", true);
        fields.add(ramField);

        JsonObject entityField = new JsonObject();
        entityField.addProperty("name", "Total Entities");
        entityField.addProperty("value", String.valueOf(totalEntities));
        entityField.addProperty("inline", true);
        fields.add(entityField);

        JsonObject chunkField = new JsonObject();
        chunkField.addProperty("name", "Loaded Chunks");
        chunkField.addProperty("value", String.valueOf(totalLoadedChunks));
        chunkField.addProperty("inline", true);
        fields.add(chunkField);

        if (!topChunks.isEmpty()) {
            StringBuilder chunkList = new StringBuilder();
            for (ChunkData data : topChunks) {
                chunkList.append("[").append(data.worldName)
                        .append("] ").append(data.x)
                        .append(", ").append(data.z)
                        .append(" — ").append(data.entityCount)
                        .append(" entities\n");
            }
            JsonObject topChunkField = new JsonObject();
            topChunkField.addProperty("name", "Top Laggy Chunks");
            topChunkField.addProperty("value", chunkList.toString().trim());
            topChunkField.addProperty("inline", false);
            fields.add(topChunkField);
        }

        embed.add("fields", fields);

        JsonObject footer = new JsonObject();
        footer.addProperty("text", "ClearLag++");
        embed.add("footer", footer);

        JsonObject payload = new JsonObject();
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);

        sendJsonToDiscord(payload.toString());
    }

    /**
     * Removes mobs far from players. A mob goes when no player in its world is within
     * mobDespawnDistance, or when the world has no players; with 64 blocks the squared threshold
     * is 4096. Excluded worlds, listed types, persistent, excluded, tamed, leashed and externally
     * stacked mobs are skipped.
     */
    private void startMobAIOptimizationTask() {
        if (mobAITask != null) mobAITask.cancel();

        mobAITask = new BukkitRunnable() {
            @Override
            public void run() {
                int removedCount = 0;
                for (World world : Bukkit.getWorlds()) {
                    // Skip excluded worlds
                    if (excludedWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
                        continue;
                    }

                    for (Entity e : world.getEntities()) {
                        if (!(e instanceof LivingEntity) || e instanceof Player) continue;

                        LivingEntity entity = (LivingEntity) e;

                        // Skip entities in the AI-Optimization exclude list
                        if (aiOptimizationExcludedEntities.contains(entity.getType().name())) continue;

                        // Skip entities in the Auto-Clear exclude list
                        if (autoClearUseExcludeLists && excludedEntities.contains(entity.getType().name())) continue;

                        // Skip vanilla persistent entities
                        if (isVanillaPersistent(entity)) continue;

                        // Skip mobs excluded from AI optimization
                        if (isExcludedMob(entity, "ai-optimization")) continue;

                        // Skip tamed mobs, leashed mobs, or stacked mobs
                        if (entity instanceof Tameable && ((Tameable) entity).isTamed()) continue;
                        if (entity.isLeashed()) continue;
                        if (hookManager != null && hookManager.isExternallyStacked(entity)) continue;

                        // Find nearest player distance
                        Player nearest = null;
                        double nearestDistSq = Double.MAX_VALUE;
                        for (Player p : world.getPlayers()) {
                            double distSq = p.getLocation().distanceSquared(entity.getLocation());
                            if (distSq < nearestDistSq) {
                                nearestDistSq = distSq;
                                nearest = p;
                            }
                        }

                        double thresholdSq = mobDespawnDistance * mobDespawnDistance;
                        if (nearest == null || nearestDistSq > thresholdSq) {
                            // The reason names the distance in whole blocks, or "no-player".
                            String reason = "ai-optimization(distance=" + (nearest == null ? "no-player" : (int)Math.sqrt(nearestDistSq) + "b") + ")";
                            if (removeForLagClear(entity, reason)) {
                                removedCount++;
                            }
                        }
                    }
                }
                if (debugModeEnabled && removedCount > 0) {
                    getLogger().info("[DEBUG] AI-Optimization removed " + removedCount + " mobs this cycle.");
                }
            }
        }.runTaskTimer(this, 0L, mobAICheckInterval * 20L);
    }

    /**
     * Starts after the startup delay; each run below the threshold warns holders of the receive
     * permission, the console and the webhook, at most once per five seconds.
     */
    private void startPerformanceWarningTask() {
        if (warningTask != null) warningTask.cancel();

        long delayTicks = performanceWarningStartupDelay * 20L;

        warningTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Check TPS warning
                double currentTps = getSpigotTPS()[0];
                if (currentTps < tpsWarningThreshold) {
                    long now = System.currentTimeMillis();
                    if (now - lastTpsWarningSentMillis < 5000L) return;
                    lastTpsWarningSentMillis = now;

                    String message = LangManager.get("warnings.tps", "{tps}", new DecimalFormat("#.##").format(currentTps));
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.hasPermission("clearlag.warnings.receive")) {
                            p.sendMessage(message);
                        }
                    }
                    getLogger().warning(ChatColor.stripColor(message));
                    sendToDiscord(ChatColor.stripColor(message));
                }

            }

        }.runTaskTimer(this, delayTicks, warningCheckInterval * 20L);
    }

    /**
     * Runs asynchronously every discordReportInterval seconds. The TPS average spans as many
     * samples as the interval has seconds, so a 3600 s interval averages the last hour, bounded by
     * the two-hour history.
     */
    private void startDiscordReportTask() {
        discordReportTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!discordWebhookEnabled || discordWebhookUrl.isEmpty()) return;

                String avgTps = getAverage(tpsHistory, discordReportInterval);
                // Read and reset together, so each removal is counted in exactly one report.
                int removedEntities = entitiesRemovedSinceReport.getAndSet(0);

                JsonObject embed = new JsonObject();
                embed.addProperty("title", "Server Performance Report");
                embed.addProperty("color", 15158332);

                JsonArray fields = new JsonArray();

                JsonObject tpsField = new JsonObject();
                tpsField.addProperty("name", "Average TPS");
                tpsField.addProperty("value", avgTps.equals("N/A") ? "Not enough data" : avgTps);
                tpsField.addProperty("inline", true);
                fields.add(tpsField);

                JsonObject removedField = new JsonObject();
                removedField.addProperty("name", "Entities Removed");
                removedField.addProperty("value", String.valueOf(removedEntities));
                removedField.addProperty("inline", true);
                fields.add(removedField);

                embed.add("fields", fields);

                JsonObject footer = new JsonObject();
                footer.addProperty("text", "Report generated by ClearLag++");
                embed.add("footer", footer);

                JsonObject payload = new JsonObject();
                JsonArray embeds = new JsonArray();
                embeds.add(embed);
                payload.add("embeds", embeds);

                sendJsonToDiscord(payload.toString());
                debugLog("Sent Discord performance report.");
            }
        }.runTaskTimerAsynchronously(this, discordReportInterval * 20L, discordReportInterval * 20L);
    }

    /**
     * Scans through the chunk scanner a minute after start and then every autoUnloadInterval
     * seconds; a scan still running makes this run skip.
     */
    private void startAutoUnloadTask() {
        autoUnloadTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!autoUnloadEnabled) {
                    cancel();
                    return;
                }

                debugLog("Starting automatic laggy chunk scan...");
                // The world filter compares names case-sensitively.
                boolean started = chunkScanner.scan("auto-unload",
                    world -> !autoUnloadExcludedWorlds.contains(world.getName()),
                    this::processAutoUnloadCandidates);
                if (!started) {
                    debugLog("Auto-Unload scan skipped - another chunk scan is still running.");
                }
            }

            /** Unloads scanned chunks that are over the entity threshold and not protected. */
            private void processAutoUnloadCandidates(List<ChunkData> scanned) {
                int unloadedCount = 0;
                Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();

                for (ChunkData data : scanned) {
                    Chunk chunk = data.chunk;
                    if (!chunk.isLoaded()) continue;
                    World world = chunk.getWorld();

                    // Entities are read again now; the snapshot count decides only the early stop
                    // below.
                    Entity[] entities = chunk.getEntities();

                    if (entities.length >= autoUnloadEntityThreshold) {
                        boolean playerNearby = false;
                        if (autoUnloadMinPlayerDistanceSq > 0) {
                            // Distance uses the chunk centre at y 128, so height counts too: a
                            // player directly above the centre at y 64 is 64 blocks away, inside a
                            // 128-block minimum.
                            Location chunkCenter = new Location(world, chunk.getX() * 16 + 8, 128, chunk.getZ() * 16 + 8);
                            for (Player player : onlinePlayers) {
                                if (player.getWorld().equals(world) && player.getLocation().distanceSquared(chunkCenter) < autoUnloadMinPlayerDistanceSq) {
                                    playerNearby = true;
                                    break;
                                }
                            }
                        }

                        if (playerNearby) {
                            debugLog("Chunk " + chunk.getX() + "," + chunk.getZ() + " in " + world.getName() + " is over threshold but a player is nearby. Skipping.");
                            continue;
                        }

                        // Any mob the auto-clear exclusions protect keeps the whole chunk loaded.
                        if (autoUnloadExcludeImportant) {
                            boolean hasImportantMob = false;
                            for (Entity entity : entities) {
                                if (entity instanceof LivingEntity && isExcludedMob((LivingEntity) entity, "auto-clear")) {
                                    hasImportantMob = true;
                                    break;
                                }
                            }
                            if (hasImportantMob) {
                                debugLog("Chunk " + chunk.getX() + "," + chunk.getZ() + " in " + world.getName() + " is over threshold but contains important mobs. Skipping.");
                                continue;
                            }
                        }

                        // unload(true) saves the chunk; a false result is logged and not counted.
                        if (chunk.unload(true)) {
                            unloadedCount++;
                            debugLog("Unloaded laggy chunk at [" + world.getName() + "] " + chunk.getX() + ", " + chunk.getZ() + " (Entities: " + entities.length + ")");
                            continue;
                        }
                        debugLog("Failed to unload chunk at [" + world.getName() + "] " + chunk.getX() + ", " + chunk.getZ());
                    } else if (data.entityCount < autoUnloadEntityThreshold) {
                        break; // данные отсортированы убыванием, условие все равно не выполнится
                    }
                }

                lastUnloadCount.set(unloadedCount);

                if (unloadedCount > 0) {
                    getLogger().info("Auto-Unload Task: Unloaded " + unloadedCount + " laggy chunks.");
                    sendToDiscord("Auto-Unload Task: Unloaded " + unloadedCount + " laggy chunks.");
                }
            }
        }.runTaskTimer(this, 20 * 60L, (long) autoUnloadInterval * 20L);
    }

    // --- Принудительное ограничение по количеству мобов ---
    private void startMobMigrationEnforcementTask() {
        mobMigrationEnforcementTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!mobSpawnLimitEnabled || !mobMigrationEnforcementEnabled) {
                    cancel();
                    return;
                }

                enforceMobMigrationCaps();
            }
        }.runTaskTimer(this, 20 * 60L, Math.max(1, mobMigrationEnforcementIntervalSeconds) * 20L);
    }

    /**
     * Per world, resolves the caps with per-world overrides and groups non-player living entities
     * by chunk and category, then trims each category whose cap is zero or more.
     */
    private void enforceMobMigrationCaps() {
        for (World world : Bukkit.getWorlds()) {
            String worldName = world.getName();
            int hostileLimit = hostileMobLimitPer4Chunks;
            int passiveLimit = passiveMobLimitPer4Chunks;

            int[] worldOverride = perWorldSpawnLimits.get(worldName);
            if (worldOverride != null) {
                if (worldOverride[0] >= 0) {
                    hostileLimit = worldOverride[0];
                }
                if (worldOverride[1] >= 0) {
                    passiveLimit = worldOverride[1];
                }
            }

            Map<Long, List<LivingEntity>> hostileByChunk = new HashMap<>();
            Map<Long, List<LivingEntity>> passiveByChunk = new HashMap<>();

            for (LivingEntity entity : world.getLivingEntities()) {
                if (entity instanceof Player) continue;

                Chunk chunk = entity.getLocation().getChunk();
                long key = chunkKey(chunk.getX(), chunk.getZ());

                if (isHostile(entity.getType())) {
                    hostileByChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entity);
                } else {
                    passiveByChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entity);
                }
            }

            if (hostileLimit >= 0) {
                trimMigratedMobs(hostileByChunk, hostileLimit);
            }
            if (passiveLimit >= 0) {
                trimMigratedMobs(passiveByChunk, passiveLimit);
            }
        }
    }

    /**
     * For every chunk holding mobs, counts the mobs in its 3×3 neighbourhood and removes
     * non-excluded ones until the window is at the cap; with a cap of 30 and 34 in the window,
     * four are removed. Removed mobs leave their chunk's list, so windows checked later see them
     * gone. Excess made up of excluded mobs is only logged.
     */
    private void trimMigratedMobs(Map<Long, List<LivingEntity>> byChunk, int limit) {
        if (byChunk.isEmpty()) return;

        for (Long centerKey : new ArrayList<>(byChunk.keySet())) {
            int cx = chunkKeyX(centerKey);
            int cz = chunkKeyZ(centerKey);

            List<LivingEntity> window = new ArrayList<>();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    List<LivingEntity> list = byChunk.get(chunkKey(cx + dx, cz + dz));
                    if (list != null) {
                        window.addAll(list);
                    }
                }
            }

            int excess = window.size() - limit;
            if (excess <= 0) continue;

            for (LivingEntity entity : window) {
                if (excess <= 0) break;
                if (!entity.isValid() || entity.isDead()) continue;
                if (isExcludedMob(entity, "mob-spawn-limiter")) continue;

                Chunk ownChunk = entity.getLocation().getChunk();
                List<LivingEntity> ownList = byChunk.get(chunkKey(ownChunk.getX(), ownChunk.getZ()));

                if (removeForLagClear(entity, "mob-spawn-limiter:periodic-enforcement")) {
                    if (ownList != null) ownList.remove(entity);
                    excess--;
                }
            }

            if (excess > 0) {
                debugLog("Mob migration cap still exceeded after trim around chunk [" + cx + "," + cz + "] - remaining excess (" + excess + ") is made up of excluded mobs.");
            }
        }
    }

    /**
     * Packs chunk x into the low 32 bits and z into the high 32; x = -1, z = 2 gives
     * 0x00000002FFFFFFFF, and the two casts below give back -1 and 2.
     */
    private static long chunkKey(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    private static int chunkKeyX(long key) {
        return (int) (key & 0xFFFFFFFFL);
    }

    private static int chunkKeyZ(long key) {
        return (int) (key >>> 32);
    }

    /**
     * Every stackInterval ticks, each unstacked stackable mob gathers stackable mobs of its type
     * and age in the search box. When the group meets minStackSize and the type's filter, the
     * first mob becomes the stack and the rest are removed, up to maxStackSize. Seven cows with a
     * maximum of 5 give a stack of 5; the other two stay and may stack later. Removed mobs fail
     * isValid on their own turn.
     */
    private void startMobStackingTask() { mobStackingTask = new BukkitRunnable() {
        @Override public void run() {
            if (!mobStackingEnabled) { cancel(); return; }
            for (World world : Bukkit.getWorlds()) {
                List<LivingEntity> entities = new ArrayList<>(world.getLivingEntities());
                for (LivingEntity entity : entities) {
                    if (!entity.isValid() || getInternalStackSize(entity) > 1) continue;
                    boolean isBaby = entity instanceof Ageable && !((Ageable) entity).isAdult();
                    if (!isStackable(entity)) continue;
                    List<LivingEntity> stack = new ArrayList<>();
                    stack.add(entity);
                    Collection<Entity> nearbyEntities = entity.getNearbyEntities(stackRadiusH, stackRadiusV, stackRadiusH);
                    for (Entity nearby : nearbyEntities) {
                        if (nearby instanceof LivingEntity && nearby.getType() == entity.getType() && nearby.isValid() && getInternalStackSize(nearby) <= 1) {
                            LivingEntity nearbyLiving = (LivingEntity) nearby;
                            if (!isStackable(nearbyLiving)) continue;
                            boolean nearbyIsBaby = nearbyLiving instanceof Ageable && !((Ageable) nearbyLiving).isAdult();
                            if (isBaby == nearbyIsBaby) stack.add(nearbyLiving);
                        }
                    }
                    if (stack.size() >= minStackSize) {
                        LivingEntity baseMob = stack.get(0);
                        int requiredSize = mobStackingFilters.getOrDefault(baseMob.getType(), minStackSize);
                        if (stack.size() >= requiredSize) {
                            int stackSize = stack.size();
                            if (stackSize > maxStackSize) stackSize = maxStackSize;
                            setInternalStackState(baseMob, stackSize);
                            if (isBaby && baseMob instanceof Ageable) ((Ageable) baseMob).setBaby();
                            for (int i = 1; i < stackSize; i++) removeForLagClear(stack.get(i), "mob-stacking");
                            debugLog("Created a new stack of " + baseMob.getType().name() + " with size " + stackSize);
                        }
                    }
                }
            }
        }}.runTaskTimer(this, stackInterval, stackInterval);
    }

    /**
     * A mob may stack unless it is a player, invalid, already stacked, externally stacked, on the
     * excluded list, or caught by an exclusion switch; switches missing from the map count as on.
     */
    private boolean isStackable(LivingEntity mob) { if (mob.getType() == EntityType.PLAYER || !mob.isValid()) return false; if (getInternalStackSize(mob) > 1) return false; if (hookManager != null && hookManager.isExternallyStacked(mob)) return false; if (mobStackingExcludedMobs.contains(mob.getType().name())) return false; if (mobStackingExclusions.getOrDefault("named", true) && mob.getCustomName() != null) return false; if (mobStackingExclusions.getOrDefault("bred", true) && mob instanceof Breedable) return false; if (mobStackingExclusions.getOrDefault("tagged", true) && mob.getScoreboardTags().contains("clearlag_exclude")) return false; if (mobStackingExclusions.getOrDefault("tamed", true) && mob instanceof Tameable && ((Tameable) mob).isTamed()) return false; if (mobStackingExclusions.getOrDefault("leashed", true) && mob.isLeashed()) return false; return true; }

    /**
     * Stack name from the format: "&e{type} &fx{count}" with 12 zombies gives "Zombie x12" in its
     * colours.
     */
    private String formatStackName(EntityType type, int count) { String typeName = getFormattedEntityTypeName(type); return ChatColor.translateAlternateColorCodes('&', stackNameFormat.replace("{type}", typeName).replace("{count}", String.valueOf(count))); }

    /**
     * Every check interval, removes projectiles alive longer than the maximum age unless they
     * carry a passenger or their type is excluded; 30 s is 600 ticks.
     */
    private void startProjectileLimiterTask() { projectileLimiterTask = new BukkitRunnable() { @Override public void run() { for (World world : Bukkit.getWorlds()) { for (Entity entity : world.getEntities()) { if (!(entity instanceof Projectile) || !entity.getPassengers().isEmpty() || projectileLimiterExcludedTypes.contains(entity.getType().name())) continue; if (entity.getTicksLived() > projectileMaxAgeTicks) { removeForLagClear(entity, "projectile-limiter"); } } } } }.runTaskTimer(this, projectileLimiterCheckIntervalTicks, projectileLimiterCheckIntervalTicks); }

    /**
     * Each interval, takes and resets the falling block count. Above the threshold a limit starts,
     * lasting the configured ticks at 50 ms each, so 60 ticks is 3000 ms. The same run ends a
     * limit whose time has passed.
     */
    private void startAntiPhysicsCheckTask() { antiPhysicsCheckTask = new BukkitRunnable() { @Override public void run() { if (!antiPhysicsAbuseEnabled) { cancel(); return; } int count = fallingBlockCounter.getAndSet(0); if (count > physicsThreshold) { getLogger().warning("[Anti-Physics-Abuse] Triggered! " + count + " falling blocks detected."); physicsLimited = true; physicsLimitEndTime = System.currentTimeMillis() + (physicsLimitDuration * 50L); if(physicsAction.equalsIgnoreCase("LIMIT")) { getLogger().warning("Limiting block physics for " + physicsLimitDuration + " ticks."); } else { getLogger().warning("Converting new falling blocks to items for " + physicsLimitDuration + " ticks."); } } if (physicsLimited && System.currentTimeMillis() > physicsLimitEndTime) { physicsLimited = false; debugLog("Block physics limit expired."); } } }.runTaskTimer(this, physicsCheckInterval, physicsCheckInterval); }

    /**
     * Logs with a debug prefix only in debug mode.
     */
    void debugLog(String message) { if (debugModeEnabled) getLogger().info("[DEBUG] " + message); }

    /**
     * Appends a timestamped line and saves the whole file each time; entries are only ever added
     * here.
     */
    void writeToLog(String message) { if (logConfig == null) return; List<String> logs = logConfig.getStringList("logs"); logs.add("[" + new Date().toString() + "] " + message); logConfig.set("logs", logs); try { logConfig.save(logFile); } catch (IOException e) { getLogger().log(Level.SEVERE, "Could not save log file!", e); } }

    /**
     * Escapes backslashes first, then quotes and line breaks, so the message fits a JSON string;
     * escaping backslashes later would double the ones just added.
     */
    private void sendToDiscord(String message) { String jsonPayload = "{\"content\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"}"; sendJsonToDiscord(jsonPayload); }

    /**
     * Posts on a new thread per message, keeping the network call off the calling thread; any
     * status other than 204 is logged as a failure.
     */
    private void sendJsonToDiscord(String jsonPayload) { if (!discordWebhookEnabled || discordWebhookUrl.isEmpty()) return; new Thread(() -> { try { URL url = new URL(discordWebhookUrl); HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(); connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true); try(OutputStream os = connection.getOutputStream()) { byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8); os.write(input, 0, input.length); } int responseCode = connection.getResponseCode(); if (responseCode != 204) getLogger().warning("Failed to send Discord webhook message. Response code: " + responseCode); } catch (IOException e) { getLogger().log(Level.SEVERE, "Error sending Discord webhook message.", e); } }).start(); }

    /**
     * Trims, then strips one pair of surrounding double quotes and trims again; null becomes
     * empty.
     */
    private String sanitizeWebhookUrl(String rawWebhookUrl) {
        if (rawWebhookUrl == null) return "";
        String sanitized = rawWebhookUrl.trim();
        if (sanitized.length() >= 2 && sanitized.startsWith("\"") && sanitized.endsWith("\"")) {
            sanitized = sanitized.substring(1, sanitized.length() - 1).trim();
        }
        return sanitized;
    }

    /**
     * Собирает список всех загруженных чанков на сервере, сортирует их
     * и возвращает указанное количество самых нагруженных.
     * @param count Количество чанков для возврата.
     * @return Список "лагающих" чанков.
     */
    private List<ChunkData> findLaggyChunks(int count) {
        // Runs on the calling thread over every loaded chunk; the returned list is a view of the
        // sorted list.
        List<ChunkData> allChunks = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                allChunks.add(new ChunkData(chunk));
            }
        }
        Collections.sort(allChunks);
        return allChunks.subList(0, Math.min(count, allChunks.size()));
    }

    /**
     * Variant of {@link #findLaggyChunks(int)} backed by the {@link ChunkScanner}.
     *
     * @param count    how many laggy chunks to return
     * @param onResult invoked with the result once collection finishes
     * @return {@code true} if a scan was started, {@code false} if the scanner refused to start one
     */
    private boolean findLaggyChunksAsync(int count, Consumer<List<ChunkData>> onResult) {
        if (chunkScanner == null) {
            // Scanner not initialized: scan synchronously.
            onResult.accept(findLaggyChunks(count));
            return true; // the scan ran (synchronously), so this counts as "started"
        }
        // Only the first count results are passed to the callback.
        return chunkScanner.scan("chunkfinder", null, results ->
                onResult.accept(results.subList(0, Math.min(count, results.size()))));
    }

    /**
     * Dispatches subcommands; each branch checks clearlag.all, its own permission or operator
     * status, and every clearlag call returns true.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("clearlag")) return false;

        // General permission check for the base command
        if (!sender.hasPermission("clearlag.all") && !sender.isOp() && args.length == 0) {
            sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(LangManager.get("commands.help-header"));
            List<String> helpLines = LangManager.getList("commands.help-lines");
            for (String line : helpLines) {
                sender.sendMessage(line);
            }
            return true;
        }

        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "clear":
                // A preview needs only clearlag.preview while a real clear needs the clear
                // permission, so a preview-only sender cannot clear.
                boolean previewOnly = hasPreviewFlag(args);
                boolean canClear = sender.hasPermission("clearlag.all")
                        || sender.hasPermission("clearlag.clear")
                        || sender.isOp();
                boolean canPreviewOnly = previewOnly && sender.hasPermission("clearlag.preview");
                if (!canClear && !canPreviewOnly) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.usage", "{usage}", "/clearlag clear <items/entity/all> [--preview]"));
                    return true;
                }
                String typeToClear = args[1].toLowerCase();
                if (!typeToClear.equals("items") && !typeToClear.equals("entity") && !typeToClear.equals("all")) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.usage", "{usage}", "/clearlag clear <items/entity/all> [--preview]"));
                    return true;
                }
                if (previewOnly) {
                    sendClearPreview(sender, typeToClear);
                    return true;
                }
                // A manual clear also broadcasts the success line and writes the log like an auto
                // clear.
                int removedCount = performClear(typeToClear);
                sender.sendMessage(LangManager.getWithPrefix("commands.clear.success", "{count}", String.valueOf(removedCount), "{type}", typeToClear));
                return true;

            case "history":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.history") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                // Defaults to a 24-hour window.
                sendMetricsHistory(sender, args.length > 1 ? args[1] : "24h");
                return true;

            case "info":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.info") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                sender.sendMessage(LangManager.get("commands.info.header"));
                sender.sendMessage(LangManager.get("commands.info.version", "{version}", getDescription().getVersion()));
                sender.sendMessage(LangManager.get("commands.info.author", "{author}", getDescription().getAuthors().get(0)));
                sender.sendMessage(LangManager.get("commands.info.website", "{website}", getDescription().getWebsite()));
                String status = autoClearEnabled ? LangManager.get("commands.info.status-yes") : LangManager.get("commands.info.status-no");
                sender.sendMessage(LangManager.get("commands.info.auto-clear", "{status}", status));
                sender.sendMessage(LangManager.get("commands.info.interval", "{time}", String.valueOf(autoClearInterval)));
                return true;

            case "killmobs":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.killmobs") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.usage", "{usage}", "/clearlag killmobs <evil/good/all>"));
                    return true;
                }
                String mobType = args[1].toLowerCase();
                // Any other word still removes internal and external stacks, which are handled
                // before the type filter.
                int killedCount = killMobs(mobType);
                sender.sendMessage(LangManager.getWithPrefix("commands.killmobs.success", "{count}", String.valueOf(killedCount), "{type}", mobType));
                return true;

            case "reload":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.reload") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                // loadConfig does not touch the auto-clear timer, so it is restarted here, which
                // also resets the countdown.
                loadConfig();
                sender.sendMessage(LangManager.getWithPrefix("common.reload"));
                // Restart the task with new settings
                if (autoClearEnabled) {
                    startAutoClearTask();
                } else {
                    if (clearTask != null) {
                        clearTask.cancel();
                        clearTask = null;
                    }
                }
                return true;

            case "nextclear":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.nextclear") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (!autoClearEnabled) {
                    sender.sendMessage(LangManager.getWithPrefix("commands.nextclear.disabled"));
                    return true;
                }
                int currentCountdown = autoClearCountdown.get();
                if (currentCountdown <= 0) {
                    sender.sendMessage(LangManager.getWithPrefix("commands.nextclear.in-progress"));
                } else {
                    sender.sendMessage(LangManager.getWithPrefix("commands.nextclear.time-until", "{time}", formatTime(currentCountdown)));
                }
                return true;

            case "topworld":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.topworld") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                Map<String, Integer> worldEntityCounts = new HashMap<>();
                for (World world : Bukkit.getWorlds()) {
                    worldEntityCounts.put(world.getName(), world.getEntities().size());
                }

                // Sorted by entity count, largest first, into an insertion-ordered map.
                LinkedHashMap<String, Integer> sortedWorlds = worldEntityCounts.entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                        .collect(Collectors.toMap(
                                Map.Entry::getKey,
                                Map.Entry::getValue,
                                (e1, e2) -> e1, // Keys are unique, so this merge never decides anything
                                LinkedHashMap::new
                        ));

                sender.sendMessage(LangManager.get("commands.topworld.header"));
                int rank = 1;
                for (Map.Entry<String, Integer> entry : sortedWorlds.entrySet()) {
                    sender.sendMessage(LangManager.get("commands.topworld.line", "{rank}", String.valueOf(rank), "{world}", entry.getKey(), "{count}", String.valueOf(entry.getValue())));
                    rank++;
                }
                return true;

            case "cpu":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.cpu") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (cpuHistory.isEmpty()) {
                    sender.sendMessage(LangManager.getWithPrefix("commands.cpu.no-data"));
                    return true;
                }
                sender.sendMessage(LangManager.get("commands.cpu.header"));
                // Each line averages that many one-second samples.
                sender.sendMessage(LangManager.get("commands.cpu.line", "{time}", "1 min", "{value}", getAverage(cpuHistory, 60)));
                sender.sendMessage(LangManager.get("commands.cpu.line", "{time}", "5 min", "{value}", getAverage(cpuHistory, 300)));
                sender.sendMessage(LangManager.get("commands.cpu.line", "{time}", "10 min", "{value}", getAverage(cpuHistory, 600)));
                sender.sendMessage(LangManager.get("commands.cpu.line", "{time}", "30 min", "{value}", getAverage(cpuHistory, 1800)));
                sender.sendMessage(LangManager.get("commands.cpu.line", "{time}", "60 min", "{value}", getAverage(cpuHistory, 3600)));
                return true;

            case "ram":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.ram") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (ramHistory.isEmpty()) {
                    sender.sendMessage(LangManager.getWithPrefix("commands.ram.no-data"));
                    return true;
                }
                long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
                sender.sendMessage(LangManager.get("commands.ram.header"));
                sender.sendMessage(LangManager.get("commands.ram.total", "{total}", String.valueOf(totalMemory)));
                sender.sendMessage(LangManager.get("commands.ram.line", "{time}", "1 min", "{value}", getAverage(ramHistory, 60)));
                sender.sendMessage(LangManager.get("commands.ram.line", "{time}", "5 min", "{value}", getAverage(ramHistory, 300)));
                sender.sendMessage(LangManager.get("commands.ram.line", "{time}", "10 min", "{value}", getAverage(ramHistory, 600)));
                sender.sendMessage(LangManager.get("commands.ram.line", "{time}", "30 min", "{value}", getAverage(ramHistory, 1800)));
                sender.sendMessage(LangManager.get("commands.ram.line", "{time}", "60 min", "{value}", getAverage(ramHistory, 3600)));
                return true;

            case "specs":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.specs") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                sender.sendMessage(LangManager.get("commands.specs.header"));
                double[] tpsArray = getSpigotTPS();
                sender.sendMessage(LangManager.get("commands.specs.tps", "{tps}", new DecimalFormat("#.##").format(tpsArray[0])));
                String cpuAvg = cpuHistory.isEmpty() ? LangManager.get("commands.specs.no-data") : getAverage(cpuHistory, 60) + "%";
                sender.sendMessage(LangManager.get("commands.specs.cpu", "{value}", cpuAvg));
                String ramAvg = ramHistory.isEmpty() ? LangManager.get("commands.specs.no-data") : getAverage(ramHistory, 60) + " MB";
                sender.sendMessage(LangManager.get("commands.specs.ram", "{value}", ramAvg));
                long uptimeMs = ManagementFactory.getRuntimeMXBean().getUptime();
                sender.sendMessage(LangManager.get("commands.specs.uptime", "{value}", formatUptime(uptimeMs)));
                return true;

            case "togglemessages":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.togglemessages") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (!(sender instanceof Player)) {
                    sender.sendMessage(LangManager.getWithPrefix("common.player-only"));
                    return true;
                }
                Player player = (Player) sender;
                UUID playerUUID = player.getUniqueId();
                // Saved at once.
                boolean currentStatus = playerMessagesEnabled.getOrDefault(playerUUID, true);
                boolean newStatus = !currentStatus;
                playerMessagesEnabled.put(playerUUID, newStatus);
                savePlayerPreferences();
                if (newStatus) {
                    player.sendMessage(LangManager.getWithPrefix("commands.togglemessages.enabled"));
                } else {
                    player.sendMessage(LangManager.getWithPrefix("commands.togglemessages.disabled"));
                }
                return true;

            case "bossbar":
                // Uses the configurable boss bar permission.
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission(bossBarPermission) && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(LangManager.getWithPrefix("common.player-only"));
                    return true;
                }
                if (performanceBossBar == null) {
                    sender.sendMessage(ChatColor.RED + "BossBar is disabled in config.");
                    return true;
                }
                // Toggles this player's membership in the bar.
                if (performanceBossBar.getPlayers().contains(p)) {
                    performanceBossBar.removePlayer(p);
                    sender.sendMessage(LangManager.getWithPrefix("commands.bossbar.disabled"));
                } else {
                    performanceBossBar.addPlayer(p);
                    sender.sendMessage(LangManager.getWithPrefix("commands.bossbar.enabled"));
                }
                return true;

            case "snapshot":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.snapshot") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                createLagSnapshot("Manually triggered by " + sender.getName());
                sender.sendMessage(LangManager.getWithPrefix("commands.snapshot.success"));
                return true;

            case "profile":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.profile") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (profilerManager == null) profilerManager = new ProfilerManager(this);
                // Console runs pass null.
                profilerManager.startProfiler(sender instanceof Player ? (Player) sender : null);
                return true;

            case "chunkfinder":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.chunkfinder") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.usage", "{usage}", "/clearlag chunkfinder <count>"));
                    return true;
                }
                try {
                    int count = Integer.parseInt(args[1]);
                    if (count <= 0) {
                        sender.sendMessage(LangManager.getWithPrefix("errors.must-be-positive", "{value}", args[1]));
                        return true;
                    }

                    // A time-sliced scan reports its results later, so tell the sender it is running
                    if (chunkScanner != null && chunkScanner.isTimeSliced()) {
                        sender.sendMessage(LangManager.getWithPrefix("commands.chunkfinder.scanning"));
                    }

                    // The callback may run later, so it messages the sender held here.
                    boolean started = findLaggyChunksAsync(count, topChunks -> {
                        sender.sendMessage(LangManager.get("commands.chunkfinder.header", "{count}", String.valueOf(topChunks.size())));

                        if (topChunks.isEmpty()) {
                            sender.sendMessage(LangManager.get("commands.chunkfinder.no-chunks"));
                            return;
                        }

                        for (int i = 0; i < topChunks.size(); i++) {
                            ChunkData data = topChunks.get(i);
                            sender.sendMessage(LangManager.get("commands.chunkfinder.line",
                                    "{rank}", String.valueOf(i + 1),
                                    "{world}", data.worldName,
                                    "{x}", String.valueOf(data.x),
                                    "{z}", String.valueOf(data.z),
                                    "{count}", String.valueOf(data.entityCount),
                                    "{items}", String.valueOf(data.itemCount),
                                    "{mobs}", String.valueOf(data.mobCount)));
                        }
                    });
                    if (!started) {
                        sender.sendMessage(LangManager.getWithPrefix("commands.chunkfinder.busy"));
                    }

                } catch (NumberFormatException e) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.must-be-number", "{value}", args[1]));
                }
                return true;

            case "togglesound":
                if (!countdownSoundsEnabled) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.feature-disabled", "{feature}", "countdown sounds"));
                    return true;
                }
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.togglesound") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (!(sender instanceof Player pSound)) {
                    sender.sendMessage(LangManager.getWithPrefix("common.player-only"));
                    return true;
                }
                UUID uuidSound = pSound.getUniqueId();
                boolean currentSoundStatus = playerSoundsEnabled.getOrDefault(uuidSound, true);
                boolean newSoundStatus = !currentSoundStatus;
                playerSoundsEnabled.put(uuidSound, newSoundStatus);
                savePlayerPreferences();
                if (newSoundStatus) {
                    pSound.sendMessage(LangManager.getWithPrefix("commands.togglesound.enabled"));
                } else {
                    pSound.sendMessage(LangManager.getWithPrefix("commands.togglesound.disabled"));
                }
                return true;

            // Per-Player Message Location
            case "togglemessage":
if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.togglemessage") && !sender.isOp()) {
sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
return true;
}
if (!(sender instanceof Player pLoc)) {
sender.sendMessage(LangManager.getWithPrefix("common.player-only"));
return true;
}
UUID uuidLoc = pLoc.getUniqueId();
// Cycles CHAT → TITLE → ACTIONBAR → CHAT and saves at once.
MessageLocation loc = playerMessageLocations.getOrDefault(uuidLoc, MessageLocation.valueOf(defaultMessageLocation));
MessageLocation nextLoc;
switch (loc) {
case CHAT:
nextLoc = MessageLocation.TITLE;
break;
case TITLE:
nextLoc = MessageLocation.ACTIONBAR;
break;
default: // ACTIONBAR and any other case
nextLoc = MessageLocation.CHAT;
break;
}
playerMessageLocations.put(uuidLoc, nextLoc);
savePlayerPreferences();
pLoc.sendMessage(LangManager.getWithPrefix("commands.togglemessage.changed", "{location}", nextLoc.name()));
return true;

            case "unloadchunk":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.unloadchunk") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (args.length < 4) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.usage", "{usage}", "/clearlag unloadchunk <world> <x> <z>"));
                    return true;
                }
                World world = Bukkit.getWorld(args[1]);
                if (world == null) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.world-not-found", "{world}", args[1]));
                    return true;
                }
                try {
                    int chunkX = Integer.parseInt(args[2]);
                    int chunkZ = Integer.parseInt(args[3]);
                    // A chunk that is not loaded is reported instead of being loaded.
                    if (!world.isChunkLoaded(chunkX, chunkZ)) {
                        sender.sendMessage(LangManager.getWithPrefix("commands.unloadchunk.already-unloaded", "{x}", args[2], "{z}", args[3], "{world}", world.getName()));
                        return true;
                    }
                    Chunk chunkToUnload = world.getChunkAt(chunkX, chunkZ);
                    // unload(true) saves the chunk.
                    if (chunkToUnload.unload(true)) {
                        sender.sendMessage(LangManager.getWithPrefix("commands.unloadchunk.success", "{x}", args[2], "{z}", args[3], "{world}", world.getName()));
                    } else {
                        sender.sendMessage(LangManager.getWithPrefix("commands.unloadchunk.fail"));
                    }
                } catch (NumberFormatException e) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.must-be-number", "{value}", args[2] + " or " + args[3]));
                }
                return true;

            case "nuke":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.nuke") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (!(sender instanceof Player nukePlayer)) {
                    sender.sendMessage(LangManager.getWithPrefix("common.player-only"));
                    return true;
                }
                // Radius defaults to 20 and must be positive.
                double radius = 20.0;
                if (args.length >= 2) {
                    try {
                        radius = Double.parseDouble(args[1]);
                        if (radius <= 0) {
                            sender.sendMessage(LangManager.getWithPrefix("errors.must-be-positive", "{value}", args[1]));
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        sender.sendMessage(LangManager.getWithPrefix("errors.must-be-number", "{value}", args[1]));
                        return true;
                    }
                }
                int nukedCount = 0;
                // getNearbyEntities takes half-sizes of a box, so this covers a cube of side 2 ×
                // radius around the player, and every non-player entity in it is removed unless an
                // EntityRemoveEvent listener vetoes; no exclusions apply.
                for (Entity entity : nukePlayer.getNearbyEntities(radius, radius, radius)) {
                    if (!(entity instanceof Player)) {
                        if (removeForLagClear(entity, "nuke")) {
                            nukedCount++;
                        }
                    }
                }
                sender.sendMessage(LangManager.getWithPrefix("commands.nuke.success", "{count}", String.valueOf(nukedCount), "{radius}", String.valueOf(radius)));
                return true;

            case "validate":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.validate") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                // Same checks as at load, reported to the sender and the console.
                List<String> warnings = validateConfigAndCollectWarnings();
                logConfigValidationWarnings(warnings);
                if (warnings.isEmpty()) {
                    sender.sendMessage(LangManager.getWithPrefix("commands.validate.ok"));
                } else {
                    sender.sendMessage(LangManager.getWithPrefix("commands.validate.found", "{count}", String.valueOf(warnings.size())));
                    for (String warning : warnings) {
                        sender.sendMessage(ChatColor.YELLOW + "- " + warning);
                    }
                    sender.sendMessage(LangManager.getWithPrefix("commands.validate.console"));
                }
                return true;

            case "timerules":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.timerules") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
                    sender.sendMessage(ChatColor.YELLOW + "Time rules: " + (timeRulesEnabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
                    sender.sendMessage(ChatColor.YELLOW + "Event mode: " + (timeRulesEventModeEnabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
                    return true;
                }
                if (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off")) {
                    if (!args[1].equalsIgnoreCase("eventon") && !args[1].equalsIgnoreCase("eventoff")) {
                        sender.sendMessage(ChatColor.RED + "Usage: /clearlag timerules <status|on|off|eventon|eventoff>");
                        return true;
                    }
                    // eventon and eventoff switch event mode and save it to the config.
                    timeRulesEventModeEnabled = args[1].equalsIgnoreCase("eventon");
                    getConfig().set("auto-clear.time-rules.event.enabled", timeRulesEventModeEnabled);
                    saveConfig();
                    sender.sendMessage(ChatColor.GREEN + "Time-rule event mode set to " + (timeRulesEventModeEnabled ? "ON" : "OFF") + ".");
                    return true;
                }
                // on and off switch time rules and save them.
                timeRulesEnabled = args[1].equalsIgnoreCase("on");
                getConfig().set("auto-clear.time-rules.enabled", timeRulesEnabled);
                saveConfig();
                sender.sendMessage(ChatColor.GREEN + "Time rules set to " + (timeRulesEnabled ? "ON" : "OFF") + ".");
                return true;

            case "worldprofiles":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.worldprofiles") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
                    sender.sendMessage(ChatColor.YELLOW + "Per-world profiles: " + (perWorldProfilesEnabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
                    sender.sendMessage(ChatColor.GRAY + "Usage: /clearlag worldprofiles <on|off|status>");
                    sender.sendMessage(ChatColor.GRAY + "Usage: /clearlag worldprofiles world <world> <on|off|status>");
                    return true;
                }
                if (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off")) {
                    // on and off switch all profiles and save the switch.
                    perWorldProfilesEnabled = args[1].equalsIgnoreCase("on");
                    getConfig().set("auto-clear.per-world-profiles.enabled", perWorldProfilesEnabled);
                    saveConfig();
                    sender.sendMessage(ChatColor.GREEN + "Per-world profiles set to " + (perWorldProfilesEnabled ? "ON" : "OFF") + ".");
                    return true;
                }
                if (args[1].equalsIgnoreCase("world")) {
                    if (args.length < 4) {
                        sender.sendMessage(ChatColor.RED + "Usage: /clearlag worldprofiles world <world> <on|off|status>");
                        return true;
                    }
                    String worldName = args[2];
                    String worldKey = worldName.toLowerCase(Locale.ROOT);
                    String action = args[3].toLowerCase(Locale.ROOT);
                    // A missing profile is created from the current global settings.
                    WorldClearProfile profile = perWorldClearProfiles.get(worldKey);
                    if (profile == null) {
                        profile = new WorldClearProfile();
                        profile.enabled = true;
                        profile.intervalSeconds = autoClearInterval;
                        profile.clearItems = clearItems;
                        profile.clearEntities = clearEntities;
                        profile.useExcludeLists = autoClearUseExcludeLists;
                        profile.excludedItems = new ArrayList<>(excludedItems);
                        profile.excludedEntities = new ArrayList<>(excludedEntities);
                        profile.maxRemovalsPerCycle = -1;
                        perWorldClearProfiles.put(worldKey, profile);
                    }
                    if (action.equals("status")) {
                        sender.sendMessage(ChatColor.YELLOW + "Profile " + worldName + ": " + (profile.enabled ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF") + ChatColor.YELLOW + ", interval=" + profile.intervalSeconds + "s");
                        return true;
                    }
                    if (!action.equals("on") && !action.equals("off")) {
                        sender.sendMessage(ChatColor.RED + "Usage: /clearlag worldprofiles world <world> <on|off|status>");
                        return true;
                    }
                    profile.enabled = action.equals("on");
                    // The config path keeps the name as typed while the map key is lower-cased;
                    // the next load lower-cases it again.
                    String base = "auto-clear.per-world-profiles.worlds." + worldName + ".";
                    getConfig().set(base + "enabled", profile.enabled);
                    getConfig().set(base + "interval-seconds", profile.intervalSeconds);
                    getConfig().set(base + "clear-items", profile.clearItems);
                    getConfig().set(base + "clear-entities", profile.clearEntities);
                    getConfig().set(base + "use-exclude-lists", profile.useExcludeLists);
                    getConfig().set(base + "excluded-items", profile.excludedItems);
                    getConfig().set(base + "excluded-entities", profile.excludedEntities);
                    // Every field is written so the config alone can rebuild the profile.
                    getConfig().set(base + "max-removals-per-cycle", profile.maxRemovalsPerCycle);
                    saveConfig();
                    sender.sendMessage(ChatColor.GREEN + "World profile for " + worldName + " set to " + (profile.enabled ? "ON" : "OFF") + ".");
                    return true;
                }
                sender.sendMessage(ChatColor.RED + "Usage: /clearlag worldprofiles <on|off|status>");
                return true;

            default:
                sender.sendMessage(LangManager.getWithPrefix("errors.unknown-command"));
                return true;
        }
    }

    /**
     * Suggests subcommands filtered by what was typed and hides some by permission; later
     * positions give fixed choices, world names or the sender's chunk coordinates.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("clearlag")) {
            if (args.length == 1) {
                List<String> subCommands = new ArrayList<>(Arrays.asList(
                        "clear", "info", "killmobs", "reload", "nextclear", "topworld", "cpu", "ram", "specs",
                        "togglemessages", "togglesound", "togglemessage",
                        "chunkfinder", "unloadchunk", "nuke", "bossbar", "snapshot", "profile",
                        "validate", "timerules", "worldprofiles", "history"
                ));

                // With hide-all-commands on, the toggle commands are hidden from senders without
                // their permissions.
                if (hideAllCommands) {
                    if (!sender.hasPermission("clearlag.togglemessages") && !sender.hasPermission("clearlag.all") && !sender.isOp())
                        subCommands.remove("togglemessages");
                    if (!sender.hasPermission("clearlag.togglesound") && !sender.hasPermission("clearlag.all") && !sender.isOp())
                        subCommands.remove("togglesound");
                    if (!sender.hasPermission("clearlag.togglemessage") && !sender.hasPermission("clearlag.all") && !sender.isOp())
                        subCommands.remove("togglemessage");
                }

                // Senders without clearlag.all or operator status lose these entries unless they
                // hold each one's permission.
                if (!sender.hasPermission("clearlag.all") && !sender.isOp()) {
                    if (!sender.hasPermission(bossBarPermission)) subCommands.remove("bossbar");
                    if (!sender.hasPermission("clearlag.snapshot")) subCommands.remove("snapshot");
                    if (!sender.hasPermission("clearlag.validate")) subCommands.remove("validate");
                    if (!sender.hasPermission("clearlag.timerules")) subCommands.remove("timerules");
                    if (!sender.hasPermission("clearlag.worldprofiles")) subCommands.remove("worldprofiles");
                    if (!sender.hasPermission("clearlag.history")) subCommands.remove("history");
                }

                // Prefix match on the lower-cased input.
                return subCommands.stream()
                        .filter(s -> s.startsWith(args[0].toLowerCase()))
                        .collect(Collectors.toList());
            }
            if (args.length == 2) {
                if (args[0].equalsIgnoreCase("clear")) {
                    return Arrays.asList("items", "entity", "all");
                }
                if (args[0].equalsIgnoreCase("history")) {
                    return Arrays.asList("30m", "6h", "24h", "7d");
                }
                if (args[0].equalsIgnoreCase("killmobs")) {
                    return Arrays.asList("evil", "good", "all");
                }
                if (args[0].equalsIgnoreCase("nuke")) {
                    return Arrays.asList("10", "20", "50", "100");
                }
                if (args[0].equalsIgnoreCase("timerules")) {
                    return Arrays.asList("status", "on", "off", "eventon", "eventoff");
                }
                if (args[0].equalsIgnoreCase("worldprofiles")) {
                    return Arrays.asList("status", "on", "off", "world");
                }
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("clear")) {
                return Collections.singletonList("--preview");
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("worldprofiles") && args[1].equalsIgnoreCase("world")) {
                return Bukkit.getWorlds().stream().map(WorldInfo::getName).filter(name -> name.toLowerCase().startsWith(args[2].toLowerCase())).collect(Collectors.toList());
            }
            if (args.length == 4 && args[0].equalsIgnoreCase("worldprofiles") && args[1].equalsIgnoreCase("world")) {
                return Arrays.asList("on", "off", "status");
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("unloadchunk")) {
                return Bukkit.getWorlds().stream().map(WorldInfo::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
            // Suggests the sender's own chunk x, and below its z.
            if (args.length == 3 && args[0].equalsIgnoreCase("unloadchunk") && sender instanceof Player) {
                return Collections.singletonList(String.valueOf(((Player) sender).getLocation().getChunk().getX()));
            }
            if (args.length == 4 && args[0].equalsIgnoreCase("unloadchunk") && sender instanceof Player) {
                return Collections.singletonList(String.valueOf(((Player) sender).getLocation().getChunk().getZ()));
            }
        }
        return new ArrayList<>();
    }

    /**
     * Hours appear only when non-zero, minutes likewise, seconds always: 3725 gives "1h 2m 5s" and
     * 60 gives "1m 0s". Negative input counts as 0.
     */
    private String formatTime(long totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        StringBuilder timeString = new StringBuilder();
        if (hours > 0) {
            timeString.append(hours).append("h ");
        }
        if (minutes > 0) {
            timeString.append(minutes).append("m ");
        }
        timeString.append(seconds).append("s");

        return timeString.toString().trim();
    }

    /**
     * Splits seconds into 365-day years, 30-day months, days, hours, minutes and seconds, skipping
     * zero parts and using localised unit names: 3661 gives one hour, one minute and one second in
     * the configured words. Zero or less gives 0 with the plural seconds word.
     */
    String formatExtendedTime(long totalSeconds) {
        if (totalSeconds <= 0) {
            return 0 + " " + LangManager.get("time-units.seconds");
        }

        long years = totalSeconds / 31536000;
        totalSeconds %= 31536000;
        long months = totalSeconds / 2592000;
        totalSeconds %= 2592000;
        long days = totalSeconds / 86400;
        totalSeconds %= 86400;
        long hours = totalSeconds / 3600;
        totalSeconds %= 3600;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        StringBuilder builder = new StringBuilder();
        appendTimePart(builder, years, LangManager.get("time-units.year"), LangManager.get("time-units.years"));
        appendTimePart(builder, months, LangManager.get("time-units.month"), LangManager.get("time-units.months"));
        appendTimePart(builder, days, LangManager.get("time-units.day"), LangManager.get("time-units.days"));
        appendTimePart(builder, hours, LangManager.get("time-units.hour"), LangManager.get("time-units.hours"));
        appendTimePart(builder, minutes, LangManager.get("time-units.minute"), LangManager.get("time-units.minutes"));
        appendTimePart(builder, seconds, LangManager.get("time-units.second"), LangManager.get("time-units.seconds"));

        return builder.toString();
    }

    /**
     * The singular is used only for exactly 1; parts are separated by spaces.
     */
    private void appendTimePart(StringBuilder builder, long value, String singular, String plural) {
        if (value <= 0) return;
        if (builder.length() > 0) builder.append(' ');
        builder.append(value).append(' ').append(value == 1 ? singular : plural);
    }

    /**
     * Records the spawn reason in metadata and under the persistent key, so spawner-spawned mobs
     * are still recognised after a restart.
     */
    private void storeSpawnReason(LivingEntity entity, CreatureSpawnEvent.SpawnReason reason) {
        if (entity == null || reason == null) {
            return;
        }
        String reasonName = reason.name();
        entity.setMetadata(SPAWN_REASON_METADATA, new FixedMetadataValue(this, reasonName));
        if (spawnReasonKey != null) {
            entity.getPersistentDataContainer().set(spawnReasonKey, PersistentDataType.STRING, reasonName);
        }
    }

    /**
     * True when either stored reason is SPAWNER; used to lift the bred protection.
     */
    private boolean isSpawnerSpawned(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        if (entity.hasMetadata(SPAWN_REASON_METADATA)) {
            String reason = entity.getMetadata(SPAWN_REASON_METADATA).get(0).asString();
            if (CreatureSpawnEvent.SpawnReason.SPAWNER.name().equalsIgnoreCase(reason)) {
                return true;
            }
        }

        if (spawnReasonKey == null) {
            return false;
        }

        String reason = entity.getPersistentDataContainer().get(spawnReasonKey, PersistentDataType.STRING);
        return reason != null && CreatureSpawnEvent.SpawnReason.SPAWNER.name().equalsIgnoreCase(reason);
    }

    /**
     * Every second: drops expired freezes, freezes chunks whose redstone count since the last run
     * exceeds the threshold, notifies nearby players if asked, and clears the counts, so the
     * threshold is per second.
     */
    private void startFastClockCheckTask() {
        fastClockCheckTask = new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long blockDurationMillis = fastClockBlockDuration * 1000L;
                blockedRedstoneChunks.entrySet().removeIf(blockedEntry -> blockedEntry.getValue() <= now);
                for (Map.Entry<Chunk, AtomicInteger> entry : chunkRedstoneActivations.entrySet()) {
                    Chunk chunk = entry.getKey();
                    int activations = entry.getValue().get();

                    if (activations > fastClockThreshold) {
                        blockedRedstoneChunks.put(chunk, now + blockDurationMillis);
                        debugLog("Fast redstone clock detected in chunk [" + chunk.getWorld().getName() + "] " + chunk.getX() + "," + chunk.getZ() + ". Activations: " + activations + ". Blocking for " + fastClockBlockDuration + "s.");
                        if (fastClockNotifyPlayers) {
                            notifyNearbyPlayers(chunk);
                        }
                    }
                }
                chunkRedstoneActivations.clear();
            }
        }.runTaskTimer(this, 20L, 20L); // Run every second
    }

    /**
     * Messages permitted players standing in the 3×3 loaded chunks around the frozen chunk.
     */
    private void notifyNearbyPlayers(Chunk chunk) {
        String message = LangManager.getWithPrefix("warnings.fast-clock",
                "{x}", String.valueOf(chunk.getX()),
                "{z}", String.valueOf(chunk.getZ()));

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                Chunk adjacentChunk = chunk.getWorld().getChunkAt(chunk.getX() + x, chunk.getZ() + z);
                if (adjacentChunk.isLoaded()) {
                    for (Entity entity : adjacentChunk.getEntities()) {

                        if (entity instanceof Player && entity.hasPermission("clearlag.warnings.receive")) {
                            ((Player) entity).sendMessage(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the reason for each non-player spawn before any limit. Caps come from the global
     * values, then per-world, then region overrides, each used only when zero or more. The count
     * covers hostile or passive mobs, by the new mob's category, in the loaded 3×3 chunks around
     * it; with a cap of 30 and 30 already there the spawn is cancelled. Per-type caps then count
     * that type across all worlds.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {

        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) return;

        storeSpawnReason(entity, event.getSpawnReason());

        if (!mobSpawnLimitEnabled) return;

        // Exempt reasons skip every limit below.
        if (spawnLimiterExemptReasons.contains(event.getSpawnReason())) return;

        World world = entity.getWorld();
        String worldName = world.getName();

        int hostileLimit = hostileMobLimitPer4Chunks;
        int passiveLimit = passiveMobLimitPer4Chunks;

        int[] worldOverride = perWorldSpawnLimits.get(worldName);
        if (worldOverride != null) {
            if (worldOverride[0] >= 0) hostileLimit = worldOverride[0];
            if (worldOverride[1] >= 0) passiveLimit = worldOverride[1];
        }

        if (worldGuardManager != null) {
            try {
                int[] regionLimits = worldGuardManager.getSpawnLimits(entity.getLocation());
                if (regionLimits[0] >= 0) hostileLimit = regionLimits[0];
                if (regionLimits[1] >= 0) passiveLimit = regionLimits[1];
            } catch (Exception e) {
                debugLog("WorldGuard spawn limit check failed: " + e.getMessage());
            }
        }

        boolean hostile = isHostile(entity.getType());
        int limit = hostile ? hostileLimit : passiveLimit;

        // A negative limit turns the area check off for that category, and per-type caps are then
        // not checked either.
        if (limit < 0) return;

        Chunk entityChunk = entity.getLocation().getChunk();

        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cx = entityChunk.getX() + dx;
                int cz = entityChunk.getZ() + dz;

                // Only loaded chunks are counted; unloaded neighbours add nothing.
                if (world.isChunkLoaded(cx, cz)) {
                    for (Entity e : world.getChunkAt(cx, cz).getEntities()) {
                        if (e instanceof LivingEntity && !(e instanceof Player)
                                && isHostile(e.getType()) == hostile) {
                            count++;
                        }
                    }
                }
            }
        }

        if (count >= limit) {
            event.setCancelled(true);
            debugLog("Mob spawn limit reached (" + (hostile ? "hostile" : "passive") + ") in world '" + worldName + "' [count=" + count + ", limit=" + limit + "].");
            return;
        }

        if (perTypeMobCapsEnabled && !perTypeMobCaps.isEmpty()) {
            EntityType entityType = entity.getType();
            Integer typeLimit = perTypeMobCaps.get(entityType);

            if (typeLimit != null && typeLimit >= 0) {

                int globalCount = 0;
                for (World w : Bukkit.getWorlds()) {
                    for (Entity e : w.getEntities()) {
                        if (e.getType() == entityType) {
                            globalCount++;
                        }
                    }
                }

                if (globalCount >= typeLimit) {
                    event.setCancelled(true);
                    debugLog("Per-type mob cap reached for " + entityType.name() + " [count=" + globalCount + ", limit=" + typeLimit + "].");
                }
            }
        }
    }

    /**
     * Checks the chunk limit first and returns on a block, then counts the same kind across the
     * vehicle's world; a negative limit skips its check.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onVehicleCreate(VehicleCreateEvent event) {
        if (!vehicleLimiterEnabled) return;

        Vehicle vehicle = event.getVehicle();
        World world = vehicle.getWorld();

        if (vehicleLimiterExcludedWorlds.contains(world.getName())) return;

        boolean isMinecart = vehicle instanceof Minecart;
        boolean isBoat = vehicle instanceof Boat;

        if (!isMinecart && !isBoat) return;

        Chunk chunk = vehicle.getLocation().getChunk();

        if (isMinecart) {

            if (minecartChunkLimit >= 0) {
                long chunkCount = Arrays.stream(chunk.getEntities())
                        .filter(e -> e instanceof Minecart)
                        .count();
                if (chunkCount >= minecartChunkLimit) {
                    event.setCancelled(true);
                    debugLog("Minecart spawn blocked in chunk " + chunk.getX() + "," + chunk.getZ() + " [count=" + chunkCount + ", limit=" + minecartChunkLimit + "].");
                    return;
                }
            }

            if (minecartGlobalLimit >= 0) {
                int globalCount = world.getEntitiesByClass(Minecart.class).size();
                if (globalCount >= minecartGlobalLimit) {
                    event.setCancelled(true);
                    debugLog("Minecart spawn blocked globally in world '" + world.getName() + "' [count=" + globalCount + ", limit=" + minecartGlobalLimit + "].");
                }
            }
        } else {

            if (boatChunkLimit >= 0) {
                long chunkCount = Arrays.stream(chunk.getEntities())
                        .filter(e -> e instanceof Boat)
                        .count();
                if (chunkCount >= boatChunkLimit) {
                    event.setCancelled(true);
                    debugLog("Boat spawn blocked in chunk " + chunk.getX() + "," + chunk.getZ() + " [count=" + chunkCount + ", limit=" + boatChunkLimit + "].");
                    return;
                }
            }

            if (boatGlobalLimit >= 0) {
                int globalCount = world.getEntitiesByClass(Boat.class).size();
                if (globalCount >= boatGlobalLimit) {
                    event.setCancelled(true);
                    debugLog("Boat spawn blocked globally in world '" + world.getName() + "' [count=" + globalCount + ", limit=" + boatGlobalLimit + "].");
                }
            }
        }
    }

    /**
     * Cancelled events are skipped by hand; limits are checked through checkLimitReached.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntitySpawnLimit(EntitySpawnEvent event) {
        if (event.isCancelled()) return;

        Entity entity = event.getEntity();

        if (entity instanceof ArmorStand) {
            if (!armorStandLimitEnabled) return;
            if (checkLimitReached(entity, ArmorStand.class, armorStandChunkLimit, armorStandGlobalLimit)) {
                event.setCancelled(true);
                getLogger().info("ArmorStand spawning blocked due to limit.");
            }
        } else if (entity instanceof ItemFrame) {
            if (!itemFrameLimitEnabled) return;
            if (checkLimitReached(entity, ItemFrame.class, itemFrameChunkLimit, itemFrameGlobalLimit)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Same limit for item frames hung by players; bypass permission holders are exempt and blocked
     * players are told.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onHangingPlaceLimit(HangingPlaceEvent event) {
        if (event.isCancelled()) return;

        Hanging entity = event.getEntity();
        Player player = event.getPlayer();

        if (entity instanceof ItemFrame) {
            if (!itemFrameLimitEnabled) return;
            if (player != null && player.hasPermission("clearlag.bypass.limit")) return;

            if (checkLimitReached(entity, ItemFrame.class, itemFrameChunkLimit, itemFrameGlobalLimit)) {
                event.setCancelled(true);
                if (player != null) {
                    player.sendMessage(LangManager.get("item-frame-limit-reached"));
                }
            }
        }
    }

    /**
     * Counts limited tile entities in the chunk and then across all loaded chunks of all worlds,
     * cancelling when either reaches its limit; bypass permission holders are exempt.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockPlaceLimit(BlockPlaceEvent event) {
        if (!tileEntityLimitEnabled) return;

        Player player = event.getPlayer();

        if (player != null && player.hasPermission("clearlag.bypass.limit")) {
            return;
        }

        Block block = event.getBlock();
        Material type = block.getType();

        if (!tileEntityLimitTypes.contains(type)) return;

        Chunk chunk = block.getChunk();

        long countInChunk = Arrays.stream(chunk.getTileEntities())
                .filter(te -> tileEntityLimitTypes.contains(te.getBlock().getType()))
                .count();

        if (countInChunk >= tileEntityChunkLimit) {
            event.setCancelled(true);
            if (player != null) {
                player.sendMessage(ChatColor.RED + LangManager.get("tile-entity-limit-reached", "&cTile Entity Limit für diesen Chunk erreicht!"));
            }
            return;
        }

        long globalCount = Bukkit.getWorlds().stream()
                .flatMap(world -> Arrays.stream(world.getLoadedChunks()))
                .flatMap(loadedChunk -> Arrays.stream(loadedChunk.getTileEntities()))
                .filter(te -> tileEntityLimitTypes.contains(te.getBlock().getType()))
                .count();

        if (globalCount >= tileEntityGlobalLimit) {
            event.setCancelled(true);
            if (player != null) {
                player.sendMessage(ChatColor.RED + LangManager.get("tile-entity-global-limit-reached", "&cGlobales Tile Entity Limit erreicht!"));
            }
        }
    }

    /**
     * Counts spawner blocks in the spawning mob's chunk and then across all loaded chunks; either
     * reaching its limit cancels spawner spawns, so the limit is on spawners present, not on mobs
     * spawned.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSpawnerSpawn(CreatureSpawnEvent event) {
        if (!spawnerLimitEnabled) return;
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.SPAWNER) return;

        LivingEntity entity = event.getEntity();
        Chunk chunk = entity.getLocation().getChunk();

        long spawnersInChunk = Arrays.stream(chunk.getTileEntities())
                .filter(te -> te.getBlock().getType() == Material.SPAWNER)
                .count();

        if (spawnersInChunk >= spawnerChunkLimit) {
            event.setCancelled(true);
            if (debugModeEnabled) {
                getLogger().info("Spawner spawn blocked in chunk " + chunk.getX() + "," + chunk.getZ() + " due to chunk limit (" + spawnersInChunk + "/" + spawnerChunkLimit + ")");
            }
            return;
        }

        long globalSpawners = Bukkit.getWorlds().stream()
                .flatMap(world -> Arrays.stream(world.getLoadedChunks()))
                .flatMap(loadedChunk -> Arrays.stream(loadedChunk.getTileEntities()))
                .filter(te -> te.getBlock().getType() == Material.SPAWNER)
                .count();

        if (globalSpawners >= spawnerGlobalLimit) {
            event.setCancelled(true);
            if (debugModeEnabled) {
                getLogger().info("Spawner spawn blocked due to global limit (" + globalSpawners + "/" + spawnerGlobalLimit + ")");
            }
        }
    }

    /**
     * Counts piston extensions per chunk; when the count reaches pistonChunkLimit the chunk is
     * blocked for pistonBlockDurationSeconds and players in it are told. With a limit of 5 the
     * fifth extension is allowed and sets the block, and the sixth is cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!pistonLimitEnabled) return;

        Chunk chunk = event.getBlock().getChunk();

        if (isPistonBlocked(chunk)) {
            event.setCancelled(true);
            return;
        }

        int currentCount = chunkPistonEvents.computeIfAbsent(chunk, k -> new AtomicInteger(0)).incrementAndGet();

        if (currentCount >= pistonChunkLimit) {
            long blockDurationMs = pistonBlockDurationSeconds * 1000L;
            blockedPistonChunks.put(chunk, System.currentTimeMillis() + blockDurationMs);
            String msg = LangManager.get("piston-limit-reached", "{time}", String.valueOf(pistonBlockDurationSeconds));
            for (Entity entity : chunk.getEntities()) {
                if (entity instanceof Player) {
                    ((Player) entity).sendMessage(msg);
                }
            }
            if (debugModeEnabled) {
                getLogger().info("Piston operations blocked in chunk " + chunk.getX() + "," + chunk.getZ() + " for " + pistonBlockDurationSeconds + "s due to high activity");
            }
        }
    }

    /**
     * An expired block is removed together with the chunk's count, so counting restarts from zero.
     */
    private boolean isPistonBlocked(Chunk chunk) {
        Long unblockTime = blockedPistonChunks.get(chunk);
        if (unblockTime == null) {
            return false;
        }
        if (System.currentTimeMillis() > unblockTime) {
            blockedPistonChunks.remove(chunk);
            chunkPistonEvents.remove(chunk);
            return false;
        }
        return true;
    }

    /**
     * Counts Breedable entities in the child's chunk, then living Breedable entities across all
     * worlds, and cancels once either reaches its limit; a breeder holding the bypass permission
     * is exempt.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityBreed(EntityBreedEvent event) {
        if (!breedingLimitEnabled) {
            getLogger().info("[DEBUG] Breeding limiter disabled");
            return;
        }

        org.bukkit.entity.LivingEntity child = event.getEntity();
        Chunk chunk = child.getLocation().getChunk();
        org.bukkit.entity.LivingEntity breeder = event.getBreeder();

        getLogger().info("[DEBUG] EntityBreedEvent triggered for " + child.getType() + " in chunk " + chunk.getX() + "," + chunk.getZ());

        if (breeder instanceof Player player && player.hasPermission("clearlag.bypass.limit")) {
            getLogger().info("[DEBUG] Player " + player.getName() + " has bypass permission");
            return;
        }

        long animalsInChunk = Arrays.stream(chunk.getEntities())
                .filter(e -> e instanceof Breedable)
                .count();

        getLogger().info("[DEBUG] Animals in chunk: " + animalsInChunk + ", Limit: " + breedingChunkLimit);

        if (animalsInChunk >= breedingChunkLimit) {
            event.setCancelled(true);
            getLogger().info("[DEBUG] Breeding BLOCKED - chunk limit reached");
            if (breeder instanceof Player) {
                ((Player) breeder).sendMessage(org.bukkit.ChatColor.RED + LangManager.get("breeding-limit-reached",
                        "&cZucht-Limit für diesen Chunk erreicht! (Limit: " + breedingChunkLimit + ")"));
            }
            return;
        }

        long globalAnimals = Bukkit.getWorlds().stream()
                .flatMap(world -> world.getLivingEntities().stream())
                .filter(e -> e instanceof Breedable)
                .count();

        getLogger().info("[DEBUG] Global animals: " + globalAnimals + ", Limit: " + breedingGlobalLimit);

        if (globalAnimals >= breedingGlobalLimit) {
            event.setCancelled(true);
            getLogger().info("[DEBUG] Breeding BLOCKED - global limit reached");
            if (breeder instanceof Player) {
                ((Player) breeder).sendMessage(org.bukkit.ChatColor.RED + LangManager.get("breeding-global-limit-reached",
                        "&cGlobales Zucht-Limit erreicht! (Limit: " + breedingGlobalLimit + ")"));
            }
        }
    }

    // ==================== PACKET RATE LIMITER ====================

    /**
     * Load and initialize the packet rate limiter if enabled in config.
     * Requires ProtocolLib to be installed.
     */
    private void loadPacketRateLimiter() {
        // The previous manager is shut down and dropped first, so a reload does not leave the old
        // one active.
        shutdownPacketRateLimiter();
        packetRateManager = null;
        boolean packetRateLimiterEnabled = getConfig().getBoolean("packet-rate-limiter.enabled", false);

        if (!packetRateLimiterEnabled) {
            return;
        }

        // Check if ProtocolLib is installed
        if (getServer().getPluginManager().getPlugin("ProtocolLib") == null) {
            getLogger().warning("[PacketRateLimiter] ProtocolLib is not installed! Packet Rate Limiting has been DISABLED.");
            getLogger().warning("[PacketRateLimiter] Please install ProtocolLib from https://www.spigotmc.org/resources/protocollib/");
            return;
        }

        try {
            // Use reflection to load PacketRateManager only if ProtocolLib is available
            Class<?> packetRateManagerClass = Class.forName("com.zennotor.clearlag.PacketRateManager");
            // Built with the plugin, then configured through loadConfig(enabled, max packets per
            // second, kick threshold, notify admins, notify player, block seconds); a false result
            // is logged as a failed start.
            Object manager = packetRateManagerClass.getConstructor(JavaPlugin.class).newInstance(this);
            this.packetRateManager = manager;

            // Configure the manager
            int packetRateMaxPps = getConfig().getInt("packet-rate-limiter.max-packets-per-second", 300);
            int packetRateKickThreshold = getConfig().getInt("packet-rate-limiter.kick-threshold", 10);
            boolean packetRateNotifyAdmins = getConfig().getBoolean("packet-rate-limiter.notify-admins", true);
            boolean packetRateNotifyPlayer = getConfig().getBoolean("packet-rate-limiter.notify-player", true);
            int packetRateBlockDuration = getConfig().getInt("packet-rate-limiter.block-duration-seconds", 10);

            Method loadConfigMethod = packetRateManagerClass.getMethod("loadConfig",
                boolean.class, int.class, int.class, boolean.class, boolean.class, int.class);
            boolean loaded = (boolean) loadConfigMethod.invoke(manager, true, packetRateMaxPps,
                packetRateKickThreshold, packetRateNotifyAdmins, packetRateNotifyPlayer, packetRateBlockDuration);

            if (loaded) {
                getLogger().info("[PacketRateLimiter] Packet Rate Limiter is enabled and active.");
            } else {
                getLogger().warning("[PacketRateLimiter] Failed to start Packet Rate Limiter.");
            }
        } catch (ClassNotFoundException e) {
            getLogger().warning("[PacketRateLimiter] PacketRateManager class not found.");
        } catch (Exception e) {
            getLogger().warning("[PacketRateLimiter] Error loading Packet Rate Limiter: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shutdown packet rate limiter if it was enabled.
     */
    private void shutdownPacketRateLimiter() {
        // Any reflection failure is swallowed.
        if (packetRateManager != null) {
            try {
                Class<?> packetRateManagerClass = Class.forName("com.zennotor.clearlag.PacketRateManager");
                Method shutdownMethod = packetRateManagerClass.getMethod("shutdown");
                shutdownMethod.invoke(packetRateManager);
            } catch (Exception e) {
                // Reflection failed, but this is okay since ProtocolLib might not be present
            }
        }
    }

    /**
     * True when the entity's chunk already holds chunkLimit entities of that class, or its world
     * holds globalLimit.
     */
    private boolean checkLimitReached(org.bukkit.entity.Entity entity, Class<? extends org.bukkit.entity.Entity> clazz, int chunkLimit, int globalLimit) {
        long countInChunk = java.util.Arrays.stream(entity.getLocation().getChunk().getEntities())
                .filter(e -> clazz.isInstance(e))
                .count();

        if (countInChunk >= chunkLimit) {
            return true;
        }

        if (entity.getWorld().getEntitiesByClass(clazz).size() >= globalLimit) {
            return true;
        }

        return false;
    }

    /**
     * Hours to ticks: 2 hours is 144000 ticks. Runs asynchronously.
     */
    private void startAutoUpdaterTask() {
        if (autoUpdaterTask != null) {
            autoUpdaterTask.cancel();
            autoUpdaterTask = null;
        }

        if (autoUpdaterEnabled) {
            long intervalTicks = (long) autoUpdaterIntervalHours * 60 * 60 * 20;
            autoUpdaterTask = new BukkitRunnable() {
                @Override
                public void run() {
                    checkForUpdates();
                }
            }.runTaskTimerAsynchronously(this, intervalTicks, intervalTicks);
        }
    }

    /**
     * Asks the version API asynchronously for the project's versions and treats the first entry as
     * the latest. Any difference from the running version, not only a newer one, flags an update
     * and prints a notice to the console.
     */
    private void checkForUpdates() {
        if (!autoUpdaterEnabled) return;

        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    String projectId = "YOUR_PROJECT_ID";
                    URL url = new java.net.URI("https://api.modrinth.com/v2/project/" + projectId + "/version").toURL();
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "ClearLag-Updater/1.0");

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                            StringBuilder content = new StringBuilder();
                            String inputLine;
                            while ((inputLine = in.readLine()) != null) {
                                content.append(inputLine);
                            }

                            Gson gson = new Gson();
                            JsonArray versions = gson.fromJson(content.toString(), JsonArray.class);
                            if (!versions.isEmpty()) {
                                JsonObject latestVersion = versions.get(0).getAsJsonObject();
                                String latestVersionNumber = latestVersion.get("version_number").getAsString();
                                String currentVersion = getDescription().getVersion();

                                if (!currentVersion.equals(latestVersionNumber)) {
                                    updateAvailable = true;
                                    newVersionString = latestVersionNumber;
                                    // Send update notification to the console
                                    Bukkit.getConsoleSender().sendMessage(LangManager.get("update.header"));
                                    Bukkit.getConsoleSender().sendMessage(LangManager.get("update.outdated"));
                                    Bukkit.getConsoleSender().sendMessage(LangManager.get("update.current-version", "{current}", currentVersion));
                                    Bukkit.getConsoleSender().sendMessage(LangManager.get("update.new-version", "{new}", newVersionString));
                                    Bukkit.getConsoleSender().sendMessage(LangManager.get("update.download", "{url}", "https://modrinth.com/plugin/" + projectId));
                                    Bukkit.getConsoleSender().sendMessage(LangManager.get("update.header"));
                                } else {
                                    Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "[ClearLag] You are running the latest version (" + currentVersion + ")");
                                }
                            }
                        }
                    } else {
                        getLogger().warning("Failed to check for updates. Response code: " + responseCode);
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Could not check for updates!", e);
                }
            }
        }.runTaskAsynchronously(this);
    }

    // Cleanup onUnload
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Drops piston counts and blocks for the unloading chunk.
        Chunk chunk = event.getChunk();
        chunkPistonEvents.remove(chunk);
        blockedPistonChunks.remove(chunk);
    }

    /**
     * Clear-lag style removal with optional removal effects.
     */
    private boolean removeForLagClear(Entity entity) {
        return removeForLagClear(entity, "unspecified");
    }

    /**
     * Fires an EntityRemoveEvent for a one-entity list; a listener that empties the list vetoes
     * the removal and this returns false. Otherwise the removal is logged in debug mode, effects
     * are played and the entity is removed. Null or invalid entities return false.
     */
    boolean removeForLagClear(Entity entity, String subsystem) {
        if (entity == null || !entity.isValid()) {
            return false;
        }
        List<Entity> entities = new ArrayList<>();
        entities.add(entity);
        EntityRemoveEvent event = new EntityRemoveEvent(entities, entity.getWorld());
        Bukkit.getPluginManager().callEvent(event);
        if (event.getEntityList().isEmpty()) {
            return false;
        }
        debugRemoval(subsystem, entity);
        removeWithEffects(entity);
        return true;
    }

    /**
     * Perform the actual entity removal.
     * Optional particle/sound effects are played only when enabled in config.
     */
    private void removeWithEffects(Entity entity) {
        if (entity == null || !entity.isValid()) {
            return;
        }

        if (removalEffectsEnabled) {
            Location loc = entity.getLocation();
            if (removalEffectParticle != null) {
                loc.getWorld().spawnParticle(
                        removalEffectParticle,
                        loc,
                        removalEffectParticleCount,
                        0.2, 0.2, 0.2,
                        0.01
                );
            }
            if (removalEffectSound != null) {
                loc.getWorld().playSound(loc, removalEffectSound, removalEffectSoundVolume, removalEffectSoundPitch);
            }
        }

        entity.remove();
        return;
    }

    /**
     * Counts fire spreads into the shared per-tick counter; with a limit of 20 the 21st spread
     * within a tick is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFireSpread(BlockSpreadEvent event) {
        if (!fireLavaSpreadLimiterEnabled) return;
        if ((event.getSource().getType() == Material.FIRE || event.getNewState().getType() == Material.FIRE)) {
            if (fireLavaSpreadCount.incrementAndGet() > fireLavaMaxSpreadPerTick) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Lava and fire flows use the same counter as fire spread.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLavaSpread(BlockFromToEvent event) {
        if (!fireLavaSpreadLimiterEnabled) return;
        Material type = event.getBlock().getType();
        if (type == Material.LAVA || type == Material.FIRE) {
            if (fireLavaSpreadCount.incrementAndGet() > fireLavaMaxSpreadPerTick) {
                event.setCancelled(true);
            }
        }
    }

    // Listener to restore actual stack size before item is picked up by an entity (LOWEST priority)
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityPickupItemLow(EntityPickupItemEvent event) {
        // Runs first so the picker receives the stored count rather than the single physical item;
        // the monitor handler settles what is left.
        if (!itemMergeEnabled) return;

        Item item = event.getItem();

        // Check if this is a merged item using both metadata and PDC for robustness
        boolean hasMetadata = item.hasMetadata(INTERNAL_STACK_METADATA);
        boolean hasPdc = internalStackSizeKey != null &&
                         item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER);

        if (hasMetadata || hasPdc) {
            int actualSize = getItemStackSize(item);

            // Restore the actual size before pickup
            if (actualSize > 1) {
                ItemStack stack = item.getItemStack();
                stack.setAmount(actualSize);
                item.setItemStack(stack);
            }
        }
    }

    // Listener to apply modified pickup rules (MONITOR priority - runs after all plugins)
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityPickupItemMonitor(EntityPickupItemEvent event) {
        // Runs last. A cancelled pickup shrinks the physical stack back to one; otherwise the
        // amount left on the ground is read next tick and stored again, so a remainder of 44
        // becomes a plain stack of 44 while 100 is stored again on one physical item.
        if (!itemMergeEnabled) return;

        Item item = event.getItem();

        boolean hasMetadata = item.hasMetadata(INTERNAL_STACK_METADATA);
        boolean hasPdc = internalStackSizeKey != null &&
                         item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER);

        if (hasMetadata || hasPdc) {
            if (event.isCancelled()) {
                // Pickup was cancelled: reset the displayed amount to 1
                ItemStack stack = item.getItemStack();
                stack.setAmount(1);
                item.setItemStack(stack);
            } else {
                // Not cancelled: on the next tick, store the remaining amount
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (item.isValid()) {
                            int remaining = item.getItemStack().getAmount();
                            setItemStackState(item, remaining);
                        }
                    }
                }.runTask(ClearLag.this);
            }
        }
    }

    // HopperMinecart/Hopper items handling (also restores before pickup by inventory)
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onInventoryPickupItemLow(InventoryPickupItemEvent event) {
        // Same restore for hopper and hopper-minecart pickups.
        if (!itemMergeEnabled) return;

        Item item = event.getItem();

        // Check if this is a merged item using both metadata and PDC for robustness
        boolean hasMetadata = item.hasMetadata(INTERNAL_STACK_METADATA);
        boolean hasPdc = internalStackSizeKey != null &&
                         item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER);

        if (hasMetadata || hasPdc) {
            int actualSize = getItemStackSize(item);

            // Restore the actual size before pickup
            if (actualSize > 1) {
                ItemStack stack = item.getItemStack();
                stack.setAmount(actualSize);
                item.setItemStack(stack);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryPickupItemMonitor(InventoryPickupItemEvent event) {
        // Same settlement for inventory pickups.
        if (!itemMergeEnabled) return;

        Item item = event.getItem();

        boolean hasMetadata = item.hasMetadata(INTERNAL_STACK_METADATA);
        boolean hasPdc = internalStackSizeKey != null &&
                         item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER);

        if (hasMetadata || hasPdc) {
            if (event.isCancelled()) {
                ItemStack stack = item.getItemStack();
                stack.setAmount(1);
                item.setItemStack(stack);
            } else {
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (item.isValid()) {
                            int remaining = item.getItemStack().getAmount();
                            setItemStackState(item, remaining);
                        }
                    }
                }.runTask(ClearLag.this);
            }
        }
    }

    // Chunk load - reapply stack size to items in chunk and mark merged stacks appropriately
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Re-applies stored counts to drops in a loaded chunk and turns any drop whose physical
        // amount exceeds its stack size into stored form.
        if (!itemMergeEnabled) return;

        Chunk chunk = event.getChunk();
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Item) {
                Item item = (Item) entity;
                ItemStack stack = item.getItemStack();
                if (stack == null) continue;

                // Check both metadata and PDC for merged stacks
                boolean hasMetadata = item.hasMetadata(INTERNAL_STACK_METADATA);
                boolean hasPdc = internalStackSizeKey != null &&
                                 item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER);

                int amount = stack.getAmount();
                if (hasMetadata || hasPdc) {
                    int actualSize = getItemStackSize(item);
                    setItemStackState(item, actualSize);
                } else {
                    if (amount > stack.getMaxStackSize()) {
                        setItemStackState(item, amount);
                    }
                }
            }
        }
    }

    /**
     * Same pass over all worlds one second after enable, for drops that were already loaded.
     */
    private void restoreItemStacksOnStartup() {
        if (!itemMergeEnabled) return;

        new BukkitRunnable() {
            @Override
            public void run() {
                for (World world : Bukkit.getWorlds()) {
                    for (Entity entity : world.getEntities()) {
                        if (entity instanceof Item) {
                            Item item = (Item) entity;
                            ItemStack stack = item.getItemStack();
                            if (stack == null) continue;

                            // Check both metadata and PDC for merged stacks
                            boolean hasMetadata = item.hasMetadata(INTERNAL_STACK_METADATA);
                            boolean hasPdc = internalStackSizeKey != null &&
                                             item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER);

                            int amount = stack.getAmount();
                            if (hasMetadata || hasPdc) {
                                int actualSize = getItemStackSize(item);
                                setItemStackState(item, actualSize);
                            } else {
                                if (amount > stack.getMaxStackSize()) {
                                    setItemStackState(item, amount);
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskLater(this, 20L);
    }

    // ================================================================
    //  DISPENSER & DROPPER RATE LIMITER
    // ================================================================

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockDispense(BlockDispenseEvent event) {
        if (!dispenserLimiterEnabled) return;

        Block block = event.getBlock();
        Material mat = block.getType();
        if (mat != Material.DISPENSER && mat != Material.DROPPER) return;

        // Keyed by world name and block coordinates.
        String key = block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();

        Long blockedUntil = blockedDispensers.get(key);
        if (blockedUntil != null && System.currentTimeMillis() < blockedUntil) {
            event.setCancelled(true);
            return;
        }

        int count = dispenserActivationCounts
                .computeIfAbsent(key, k -> new AtomicInteger(0)).incrementAndGet();

        // With a limit of 5, the sixth activation within a second is cancelled and blocks the
        // block for the configured ticks at 50 ms each, 40 ticks giving 2000 ms; its count is
        // dropped so it starts afresh afterwards.
        if (count > dispenserMaxPerSecond) {
            event.setCancelled(true);

            long blockUntilMs = System.currentTimeMillis()
                    + ((long) dispenserBlockDurationTicks * 50L);
            blockedDispensers.put(key, blockUntilMs);
            dispenserActivationCounts.remove(key);

            debugLog("Dispenser/Dropper blocked at [" + block.getX() + "," + block.getY() + "," + block.getZ()
                    + "] in '" + block.getWorld().getName() + "' [activations=" + count + ", max=" + dispenserMaxPerSecond + "/s].");
        }
    }

    /**
     * Every second clears all counts and removes expired blocks.
     */
    private void startDispenserResetTask() {
        dispenserResetTask = new BukkitRunnable() {
            @Override
            public void run() {
                dispenserActivationCounts.clear();
                long now = System.currentTimeMillis();
                blockedDispensers.entrySet().removeIf(e -> now >= e.getValue());
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    // ================================================================
    //  AUFRÄUMEN BEIM DEAKTIVIEREN
    // ================================================================

    private void restoreItemStacksOnDisable() {
        // Writes each drop's stored count into its physical amount and removes all stored state,
        // so after shutdown the count lives only in the stack amount; with merging on, onChunkLoad
        // and the startup pass turn oversized amounts back into stored form.
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item)) continue;
                if (item.hasMetadata(INTERNAL_STACK_METADATA) || (internalStackSizeKey != null && item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER))) {
                    int actualSize = getItemStackSize(item);
                    if (actualSize <= 0) continue;
                    ItemStack stack = item.getItemStack();
                    stack.setAmount(actualSize);
                    item.setItemStack(stack);
                    item.removeMetadata(INTERNAL_STACK_METADATA, this);
                    item.removeScoreboardTag(INTERNAL_STACK_TAG);
                    if (internalStackSizeKey != null) item.getPersistentDataContainer().remove(internalStackSizeKey);
                    item.setCustomName(null);
                    item.setCustomNameVisible(false);
                }
            }
        }
    }
}
