package com.zennotor.clearlag;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    public ClearLag plugin;

    public BukkitTask clearTask;
    public long lastClearTime = 0;
    public AtomicInteger autoClearCountdown = new AtomicInteger(0);
    public int autoClearInterval;
    private boolean clearItems, clearEntities, autoClearUseExcludeLists;
    private List<String> excludedEntities, excludedItems;
    private boolean debugModeEnabled;
    private boolean broadcastMessagesEnabled;
    private Set<String> broadcastWorlds = new HashSet<>();
    private Set<Integer> countdownMessagesAt;
    private String stackNameFormat;
    private boolean stackNameVisible;
    private HookManager hookManager;
    private boolean hookPluginDisplaysImmune;
    private boolean timeRulesEnabled;
    private int timeRulesDayStartTick;
    private int timeRulesNightStartTick;
    private boolean timeRulesEventModeEnabled;
    private boolean timeRulesDayClearItems;
    private boolean timeRulesDayClearEntities;
    private double timeRulesDayRemovalMultiplier;
    private boolean timeRulesNightClearItems;
    private boolean timeRulesNightClearEntities;
    private double timeRulesNightRemovalMultiplier;
    private boolean timeRulesEventClearItems;
    private boolean timeRulesEventClearEntities;
    private double timeRulesEventRemovalMultiplier;
    private boolean perWorldProfilesEnabled;
    private final Map<String, WorldClearProfile> perWorldClearProfiles = new HashMap<>();
    private final Map<String, Long> perWorldLastAutoClear = new ConcurrentHashMap<>();
    private int recentActivityProtectionWindowSeconds;
    private double recentActivityProtectionRadiusSq;
    private enum InternalStackSource { NONE, METADATA, PERSISTENT, LEGACY }
    private static final class InternalStackInfo {
        private final int size;
        private final InternalStackSource source;
        private InternalStackInfo(int size, InternalStackSource source) {
            this.size = size;
            this.source = source;
        }
    }

    private Map<UUID, Boolean> playerMessagesEnabled = new ConcurrentHashMap<>();

    private String countdownSoundName, defaultMessageLocation;
    private float countdownVolume, countdownPitch;
    private int titleFadeInTicks, titleStayTicks, titleFadeOutTicks;
    private boolean countdownSoundsEnabled, countdownUseFormattedTime;
    private NamespacedKey internalStackSizeKey;

    private Map<UUID, Boolean> playerSoundsEnabled = new ConcurrentHashMap<>();
    private Map<UUID, MessageLocation> playerMessageLocations = new ConcurrentHashMap<>();

    private boolean skipIfEmptyEnabled, skipIfEmptySkipCountdown, skipIfEmptySkipClear;
    private int skipIfEmptyMinEntities;
    private final AtomicInteger skippedCycles = new AtomicInteger(0);

    private void startAutoClearTask() {
        if (clearTask != null) clearTask.cancel();
        autoClearCountdown.set(autoClearInterval);
        clearTask = new BukkitRunnable() {
            long lastTime = System.nanoTime();
            @Override
            public void run() {
                // Advance the countdown at most once per real second, even if ticks run fast
                long now = System.nanoTime();
                // lastTime starts when the task is created, so the first run (delay 0) returns
                // here. The first decrement comes about one second later, and the broadcast for
                // the full interval value is shown then.
                if (now - lastTime < 1000000000L) return;
                lastTime = now;

                // A skipped cycle is handled like a completed one: lastClearTime is stamped and
                // the countdown restarts from autoClearInterval either way.
                if (autoClearCountdown.get() <= 0) {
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
                    // currentCount is read before the decrement, so an entry of 60 fires when 60
                    // seconds remain. With an interval of 300, that is the 241st counted second.
                    if (broadcastMessagesEnabled && countdownMessagesAt.contains(currentCount)) {
                        // hasClearWork runs a full preview scan, so it is only done on seconds
                        // that would actually broadcast.
                        if (!(skipIfEmptyEnabled && skipIfEmptySkipCountdown && !hasClearWork())) {
                            String secondsTime = String.valueOf(currentCount);
                            String formattedTime = formatExtendedTime(currentCount);
                            String selectedTime = countdownUseFormattedTime ? formattedTime : secondsTime;
                            String rawMessage = LangManager.get("autoclear.countdown", "{time}", selectedTime, "{seconds}", secondsTime, "{formatted_time}", formattedTime);
                            String prefixedMessage = LangManager.getWithPrefix("autoclear.countdown", "{time}", selectedTime, "{seconds}", secondsTime, "{formatted_time}", formattedTime);
                            Sound sound = parseSound(countdownSoundName);
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                if (!isInBroadcastWorld(player)) continue;
                                UUID uuid = player.getUniqueId();
                                if (playerMessagesEnabled.getOrDefault(uuid, true)) {
                                    // defaultMessageLocation must exactly match an enum name such
                                    // as CHAT, TITLE or ACTIONBAR. The valueOf argument is
                                    // evaluated for every player, even those with a stored choice.
                                    MessageLocation loc = playerMessageLocations.getOrDefault(uuid, MessageLocation.valueOf(defaultMessageLocation));
                                    switch (loc) {
                                        case TITLE: player.sendTitle(ChatColor.GOLD + "ClearLag", rawMessage, titleFadeInTicks, titleStayTicks, titleFadeOutTicks); break;
                                        case ACTIONBAR: player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(rawMessage)); break;
                                        default: player.sendMessage(prefixedMessage); break;
                                    }
                                }
                                // The sound follows its own toggle, not the message toggle. A
                                // player who muted messages still hears it unless sounds are also
                                // off.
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

    private boolean hasClearWork() {
        // A configured minimum of zero or less is treated as 1, so at least one clearable entity
        // is needed.
        int threshold = Math.max(1, skipIfEmptyMinEntities);
        return previewClear("auto", threshold).matched >= threshold;
    }

    private static class WorldClearProfile {
        boolean enabled; int intervalSeconds; boolean clearItems; boolean clearEntities; boolean useExcludeLists; List<String> excludedItems; List<String> excludedEntities; int maxRemovalsPerCycle;
    }

    private static class AutoClearContext {
        boolean clearItems; boolean clearEntities; boolean useExcludeLists; List<String> itemList; List<String> entityList; int maxRemovalsPerCycle;
    }

    /**
     * An empty set means every world. Names are compared against the lower-cased world name, so
     * entries only match if they are stored in lower case.
     */
    private boolean isInBroadcastWorld(Player player) { return broadcastWorlds.isEmpty() || broadcastWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT)); }

    public enum MessageLocation { CHAT, TITLE, ACTIONBAR }

    /**
     * The defaults fall back to the global settings, so those must be loaded before this runs. A
     * max-removals-per-cycle of -1 means no cap. Profile keys are stored lower-cased to match the
     * lookup in buildAutoClearContext.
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
            // A missing key yields an empty list, so per-world exclusions start empty instead of
            // inheriting the global lists.
            profile.excludedItems = getConfig().getStringList(base + "excluded-items");
            profile.excludedEntities = getConfig().getStringList(base + "excluded-entities");
            profile.maxRemovalsPerCycle = getConfig().getInt(base + "max-removals-per-cycle", -1);
            // The lists are upper-cased in place with the default locale.
            ListIterator<String> itemIterator = profile.excludedItems.listIterator();
            while(itemIterator.hasNext()) itemIterator.set(itemIterator.next().toUpperCase());
            ListIterator<String> entityIterator = profile.excludedEntities.listIterator();
            while(entityIterator.hasNext()) entityIterator.set(entityIterator.next().toUpperCase());
            perWorldClearProfiles.put(worldName.toLowerCase(Locale.ROOT), profile);
        }
    }

    /**
     * This supports a day window that wraps past midnight. With day 23000 and night 12000, time
     * 500 is day and time 13000 is night. Equal start ticks with day <= night give an empty day
     * window, so it is always night.
     */
    private boolean isDayForWorld(World world) {
        long time = world.getTime();
        if (timeRulesDayStartTick <= timeRulesNightStartTick) return time >= timeRulesDayStartTick && time < timeRulesNightStartTick;
        return time >= timeRulesDayStartTick || time < timeRulesNightStartTick;
    }

    /**
     * A null result means this world is not cleared this cycle. The profile overrides the globals
     * first. Active time rules then replace clearItems and clearEntities even when a profile set
     * them.
     */
    private AutoClearContext buildAutoClearContext(World world) {
        AutoClearContext context = new AutoClearContext();
        context.clearItems = this.clearItems; context.clearEntities = this.clearEntities; context.useExcludeLists = this.autoClearUseExcludeLists; context.itemList = this.excludedItems; context.entityList = this.excludedEntities; context.maxRemovalsPerCycle = -1;
        WorldClearProfile profile = null;
        if (perWorldProfilesEnabled) {
            profile = perWorldClearProfiles.get(world.getName().toLowerCase(Locale.ROOT));
            if (profile != null) {
                if (!profile.enabled) return null;
                if (profile.intervalSeconds > 0) {
                    long now = System.currentTimeMillis();
                    // A world with no recorded clear reads as 0, so its first interval check
                    // always passes. This method only reads the timestamp.
                    long last = perWorldLastAutoClear.getOrDefault(world.getName().toLowerCase(Locale.ROOT), 0L);
                    // The 1000L keeps the multiplication in long arithmetic.
                    if (now - last < profile.intervalSeconds * 1000L) return null;
                }
                context.clearItems = profile.clearItems; context.clearEntities = profile.clearEntities; context.useExcludeLists = profile.useExcludeLists; context.itemList = profile.excludedItems; context.entityList = profile.excludedEntities; context.maxRemovalsPerCycle = profile.maxRemovalsPerCycle;
            }
        }
        if (timeRulesEnabled) {
            if (timeRulesEventModeEnabled) {
                context.clearItems = timeRulesEventClearItems; context.clearEntities = timeRulesEventClearEntities;
                // Only a real cap is scaled, so -1 stays uncapped. A cap of 50 with multiplier 0.5
                // gives 25. A negative multiplier is clamped to 0, which allows no removals.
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
     * This protects only items younger than the window. A 30 second window allows up to 600 ticks
     * lived. Comparing squared distance avoids a square root, and iterating the item's own world
     * keeps both locations in the same world.
     */
    private boolean isNearActivePlayer(Item item) {
        if (recentActivityProtectionWindowSeconds <= 0) return false;
        long maxAgeTicks = recentActivityProtectionWindowSeconds * 20L;
        if (item.getTicksLived() > maxAgeTicks) return false;
        World world = item.getWorld();
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(item.getLocation()) <= recentActivityProtectionRadiusSq) return true;
        }
        return false;
    }

    private Integer getMetadataInternalStackSize(Entity entity) {
        if (!entity.hasMetadata("clearlag_stack_size")) {
            return null;
        }
        // Only the first metadata value is read, and it is clamped to at least 1.
        return Math.max(1, entity.getMetadata("clearlag_stack_size").get(0).asInt());
    }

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
     * For example, ZOMBIE_VILLAGER becomes "Zombie Villager".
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
     * This rebuilds the current stack name format with a marker in place of {count}. The text
     * around the marker becomes a prefix and suffix, and whatever lies between them is parsed.
     * With "&e{type} x{count}", the name "§eZombie x5" yields 5. Names written under a different
     * format are not recognized.
     */
    private Integer getLegacyInternalStackSize(LivingEntity entity) {
        String customName = entity.getCustomName();
        if (customName == null || customName.isEmpty()) {
            return null;
        }

        String marker = "__CL_COUNT__";
        String expectedPattern = ChatColor.translateAlternateColorCodes('&', this.stackNameFormat
                .replace("{type}", getFormattedEntityTypeName(entity.getType()))
                .replace("{count}", marker));
        int markerIndex = expectedPattern.indexOf(marker);
        // A format without {count} cannot carry a size.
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
            // A parsed count of 1 or less is not treated as a stack.
            return value > 1 ? Integer.valueOf(value) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * This writes all three markers: metadata, scoreboard tag and persistent value. The next
     * resolution then finds the metadata first. Sizes of 1 or less leave the entity untouched.
     */
    private void setInternalStackState(LivingEntity entity, int stackSize) {
        if (stackSize <= 1) {
            return;
        }
        entity.setMetadata("clearlag_stack_size", new FixedMetadataValue(plugin, stackSize));
        entity.addScoreboardTag("clearlag_internal_stack");
        if (internalStackSizeKey != null) {
            entity.getPersistentDataContainer().set(internalStackSizeKey, PersistentDataType.INTEGER, stackSize);
        }
        entity.setCustomName(formatStackName(entity.getType(), stackSize));
        entity.setCustomNameVisible(stackNameVisible);
    }

    private void refreshActiveMobStackDisplayState() {
        for (World world : Bukkit.getWorlds()) {
            // The list is copied, and restoreState is true, so persistent or legacy stacks are
            // promoted back to metadata before their names are refreshed.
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

    private void clearInternalStackState(LivingEntity entity) {
        entity.removeMetadata("clearlag_stack_size", this);
        entity.removeScoreboardTag("clearlag_internal_stack");
        if (internalStackSizeKey != null) {
            entity.getPersistentDataContainer().remove(internalStackSizeKey);
        }
        entity.setCustomName(null);
        entity.setCustomNameVisible(false);
    }

    /**
     * Each stack is flattened into separate mobs. The list is copied because spawning adds living
     * entities to the world.
     */
    private void unstackAllActiveMobStacks() {
        int unstackedStacks = 0;
        int restoredMobs = 0;

        for (World world : Bukkit.getWorlds()) {
            List<LivingEntity> livingEntities = new ArrayList<>(world.getLivingEntities());
            for (LivingEntity entity : livingEntities) {
                // restoreState is false so the entity is not re-tagged just before its stack state
                // is cleared.
                InternalStackInfo stackInfo = resolveInternalStackInfo(entity, false);
                if (stackInfo.size <= 1) {
                    continue;
                }

                Location location = entity.getLocation();
                EntityType type = entity.getType();
                // Only baby or adult state is carried over to the spawned copies. Names, equipment
                // and other attributes are not.
                boolean isBaby = entity instanceof Ageable && !((Ageable) entity).isAdult();

                clearInternalStackState(entity);

                // The original entity counts as one member, so a stack of 5 spawns 4 new mobs.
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
     * The lookup order is metadata, then persistent data, then the legacy name. The first hit
     * wins. With restoreState, a persistent or legacy hit is written back as metadata so later
     * lookups stop at the first check. Non-living entities always count as 1.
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

    private int getInternalStackSize(Entity entity) {
        // This lookup has a side effect: it restores stack state on persistent or legacy hits.
        return resolveInternalStackInfo(entity, true).size;
    }

    private void debugClearClassification(Entity entity, InternalStackInfo stackInfo, String classification) {
        if (!debugModeEnabled || !(entity instanceof LivingEntity)) {
            return;
        }
        Location loc = entity.getLocation();
        String stackSource;
        // Stacked entities are labelled by their marker source. Unstacked ones use the caller's
        // classification.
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

    private boolean isPluginDisplayItem(Item item) {
        // Immunity needs both the config flag and a loaded hook manager.
        return hookPluginDisplaysImmune && hookManager != null && hookManager.isPluginDisplayEntity(item);
    }
}
