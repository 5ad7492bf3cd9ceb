package com.zennotor.clearlag;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class ClearLag
        extends JavaPlugin
        implements CommandExecutor, Listener, TabCompleter {

    /**
     * A size above 1 marks an internal stack; that entity then bypasses mob exclusions and counts
     * as its full size when removed.
     */
    private static final class InternalStackInfo {
        private final int size;
        private final InternalStackSource source;

        private InternalStackInfo(int size, InternalStackSource source) {
            this.size = size;
            this.source = source;
        }
    }
    private final AtomicInteger entitiesRemovedSinceReport = new AtomicInteger(0);
    private final AtomicInteger lastClearItems = new AtomicInteger(0);
    private final AtomicInteger lastClearEntities = new AtomicInteger(0);
    private final AtomicInteger lastClearTotal = new AtomicInteger(0);
    private String lastClearStats = "No data";
    /** Whether "all" clears include dropped items. */
    private boolean clearItems;
    private List<String> excludedWorlds;
    private boolean debugModeEnabled;
    private boolean broadcastMessagesEnabled;
    private boolean deathItemProtectionEnabled;
    /** Protection time for death drops in seconds; -1 protects them indefinitely. */
    private int deathItemProtectionDuration;
    private WorldGuardManager worldGuardManager;
    private HookManager hookManager;
    /** Skip externally stacked entities in clear sweeps. */
    private boolean hookStackerImmuneFromClear;
    /** When an externally stacked entity is removed, count its whole stack size in the removed total. */
    private boolean hookCountStackOnClear;
    /** Skip LevelledMobs-leveled mobs in clear sweeps. */
    private boolean hookLmExcludeFromClear;
    /** Skip LevelledMobs mobs at/above this level in sweeps; negative disables. */
    private int hookLmOnlyClearBelowLevel;
    private boolean hookExcludeNexoOraxenFromClear;
    private boolean hookExcludeNexoOraxenFromAI;
    private boolean hookExcludeItemsAdderFromClear;
    private boolean hookExcludeItemsAdderFromAI;
    private boolean hookMythicExcludeFromClear;
    private boolean hookMythicExcludeFromKill;
    private boolean hookEliteExcludeFromClear;
    private boolean hookEliteExcludeFromKill;
    private boolean hookEliteExcludeFromAI;
    private boolean hookCitizensNpcImmune;
    private boolean hookFancyNpcsImmune;
    private boolean hookShopkeepersImmune;
    private boolean hookDecentHologramsImmune;
    private boolean hookHolographicDisplaysImmune;
    private boolean hookFancyHologramsImmune;
    private boolean hookPluginDisplaysImmune;
    /** When true, log each hook-based skip with type/world/coords for diagnostics. */
    private boolean hookDebugLogSkips;
    private boolean perWorldProfilesEnabled;
    /** Last per-world auto-clear completion, keyed by lowercase world name (epoch millis). */
    private final Map<String, Long> perWorldLastAutoClear = new ConcurrentHashMap<>();
    private boolean recentActivityProtectionEnabled;
    /**
     * A player with no entry counts as enabled; the same default applies to the sound map.
     */
    private Map<UUID, Boolean> playerMessagesEnabled = new ConcurrentHashMap<>();
    private boolean countdownSoundsEnabled;
    private String successSoundName;
    private float successVolume;
    private float successPitch;
    private String defaultMessageLocation;
    // Title durations in game ticks
    private int titleFadeInTicks;
    private int titleStayTicks;
    private int titleFadeOutTicks;
    public enum MessageLocation {
        CHAT, TITLE, ACTIONBAR
    }
    private Map<UUID, Boolean> playerSoundsEnabled = new ConcurrentHashMap<>();
    private Map<UUID, MessageLocation> playerMessageLocations = new ConcurrentHashMap<>();
    /** Metrics history store (may be null). */
    private MetricsHistoryManager metricsHistoryManager;

    /**
     * One instance per dry run. Counts are filled by record(), and items, entities and total are
     * set only when the pass ends.
     */
    static final class ClearPreview {
        /** Per-label match count; keys look like "ZOMBIE" or "ITEM(COBBLESTONE)". */
        final Map<String, Integer> byLabel = new HashMap<>();
        /** Per-world match count, keyed by world name. */
        final Map<String, Integer> byWorld = new HashMap<>();
        int matched;
        int items;
        int entities;
        int total;
        /** Stop the dry-run scan after this many matches; negative = unlimited. */
        int stopAfter = -1;

        void record(Entity entity) {
            matched++;
            String label;
            // An item with no stack falls back to the plain entity type label.
            if (entity instanceof Item item && item.getItemStack() != null) {
                label = "ITEM(" + item.getItemStack().getType().name() + ")";
            } else {
                label = entity.getType().name();
            }
            byLabel.merge(label, 1, Integer::sum);
            byWorld.merge(entity.getWorld().getName(), 1, Integer::sum);
        }

        boolean reachedLimit() {
            // A negative stopAfter never stops. Zero stops after the first match, because the
            // check runs only after recording.
            return stopAfter >= 0 && matched >= stopAfter;
        }
    }

    /**
     * Built per world for auto clears. A negative maxRemovalsPerCycle means no per-world cap.
     */
    private static class AutoClearContext {
        boolean clearItems;
        boolean clearEntities;
        boolean useExcludeLists;
        List<String> itemList;
        List<String> entityList;
        int maxRemovalsPerCycle;
    }

    /**
     * The NPC, shopkeeper, hologram and display immunities apply in every context. The later
     * checks apply only when context is exactly "clear", "kill" or "ai". With no hook manager,
     * nothing counts as protected.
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
        // The two hologram flags are passed in rather than checked here, so the hook manager
        // decides which hologram sources count.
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

    private void debugHookSkip(String context, Entity entity, String reason) {
        if (!this.hookDebugLogSkips) {
            return;
        }
        Location loc = entity.getLocation();
        this.getLogger().info("[HookDebug] Skipped entity in " + context + " due to " + reason + ": type=" + entity.getType().name() + ", world=" + loc.getWorld().getName() + ", x=" + loc.getBlockX() + ", y=" + loc.getBlockY() + ", z=" + loc.getBlockZ());
    }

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
        boolean dryRun = preview != null;
        int itemsRemoved = 0; // counts actual item count (sums stack sizes)
        int entitiesRemoved = 0; // counts removed non-item entities, stack-aware
        // Label used so a dry run can stop scanning every remaining world, not just the current
        // one.
        l1:
        for (World world : Bukkit.getWorlds()) {
            // Names are compared lowercased, so excluded-world entries must be stored in lowercase
            // to match. Only auto clears consult this list.
            if (type.equals("auto") && this.excludedWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
                this.debugLog("Skipping auto-clear for excluded world: " + world.getName());
                continue;
            }
            AutoClearContext autoContext = null;
            if (type.equals("auto")) {
                autoContext = this.buildAutoClearContext(world);
                // A world without an auto-clear context is skipped entirely and its timestamp is
                // not advanced.
                if (autoContext == null) continue;
            }
            int worldRemoved = 0;
            for (Entity entity : world.getEntities()) {
                InternalStackInfo internalStackInfo;
                boolean isInternalStack;
                int internalStackSize;
                // Players, fishing hooks and any entity carrying passengers are never cleared or
                // previewed.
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
                boolean externallyStacked = this.hookManager != null && this.hookManager.isExternallyStacked(entity);
                int externalStackSize = 1;
                if (externallyStacked) {
                    if (this.hookStackerImmuneFromClear) {
                        continue; // leave external stacks entirely alone
                    }
                    if (this.hookCountStackOnClear) {
                        // Clamped so a reported size of 0 or less still counts as one entity.
                        externalStackSize = Math.max(1, this.hookManager.getExternalStackSize(entity));
                    }
                }
                // Operator precedence splits this into three skip cases: an opted-out levelled
                // mob, a levelled mob at or above the level floor, or a hook-protected entity.
                // With a floor of 10, a level-12 mob is kept and a level-9 mob stays eligible. A
                // floor of 0 keeps every levelled mob.
                if (this.hookLmExcludeFromClear && entity instanceof LivingEntity && this.hookManager != null && this.hookManager.isLevelledMob((LivingEntity)entity) || this.hookLmOnlyClearBelowLevel >= 0 && entity instanceof LivingEntity && this.hookManager != null && this.hookManager.isLevelledMob((LivingEntity)entity) && this.hookManager.getMobLevel((LivingEntity)entity) >= this.hookLmOnlyClearBelowLevel || this.isEntityProtectedByHooks(entity, "clear")) continue;
                // WorldGuard region immunity
                if (this.worldGuardManager != null) {
                    try {
                        if (this.worldGuardManager.isClearImmune(entity.getLocation())) continue;
                    }
                    catch (Exception e) {
                        this.debugLog("WorldGuard clear-immunity check failed: " + e.getMessage());
                    }
                }
                boolean removed = false;
                if (type.equals("auto")) {
                    if (autoContext.clearItems && entity instanceof Item) {
                        Item item = (Item)entity;
                        // Only items tagged at death carry this metadata; untagged items skip the
                        // protection window.
                        if (this.deathItemProtectionEnabled && item.hasMetadata("clearlag_death_drop_time")) {
                            // A duration of -1 keeps tagged death drops forever.
                            if (this.deathItemProtectionDuration == -1) continue;
                            long dropTime = ((MetadataValue)item.getMetadata("clearlag_death_drop_time").get(0)).asLong();
                            // Widened to long before multiplying so large durations cannot
                            // overflow int; 300 seconds becomes 300000 ms.
                            long protectionMillis = (long)this.deathItemProtectionDuration * 1000L;
                            // The stored drop time is epoch millis. An item dropped 200000 ms ago
                            // under a 300-second window is still kept.
                            if (System.currentTimeMillis() - dropTime < protectionMillis) continue;
                        }
                        if (this.recentActivityProtectionEnabled && this.isNearActivePlayer(item)) continue;
                        if (this.shouldClearAutoItem(item, autoContext.itemList, autoContext.useExcludeLists)) {
                            if (this.applyClear(entity, type, preview)) {
                                removed = true;
                                // Items count by stack amount, so one dropped stack of 64 adds 64,
                                // not 1.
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
                            // An internal stack size takes precedence over an external stack size,
                            // and the external size is only used when stack counting is opted in.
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
                    // When clearItems is false, items fall to the next branch, which rejects them,
                    // so items are left alone.
                    if (this.clearItems && entity instanceof Item) {
                        Item item = (Item)entity;
                        if (this.deathItemProtectionEnabled && item.hasMetadata("clearlag_death_drop_time")) {
                            if (this.deathItemProtectionDuration == -1) continue;
                            long dropTime = ((MetadataValue)item.getMetadata("clearlag_death_drop_time").get(0)).asLong();
                            long protectionMillis = (long)this.deathItemProtectionDuration * 1000L;
                            if (System.currentTimeMillis() - dropTime < protectionMillis) continue;
                        }
                        // Short-circuit order keeps excluded items out of both removal and the
                        // preview record.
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
                    // This scope applies neither death-drop protection nor the clearItems flag;
                    // only the item exclusion list can keep an item.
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
                if (removed && dryRun && preview.reachedLimit()) break l1;
                if (!removed || !type.equals("auto")) continue;
                ++worldRemoved;
                // The per-world cap counts removed entities, not stack sizes. With a cap of 50,
                // the scan of this world stops right after the 50th removal. A negative cap never
                // stops it. Dry runs count previewed matches the same way.
                if (autoContext.maxRemovalsPerCycle < 0 || worldRemoved < autoContext.maxRemovalsPerCycle) continue;
                break;
            }
            // Per-world profile timestamp only advances after a real auto pass for that world.
            if (type.equals("auto") && this.perWorldProfilesEnabled && !dryRun) {
                this.perWorldLastAutoClear.put(world.getName().toLowerCase(Locale.ROOT), System.currentTimeMillis());
            }
        }
        int totalRemoved = itemsRemoved + entitiesRemoved;
        // A dry run returns here, before any stats, broadcast, log or Discord output.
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
        // The since-report counter only grows here, and only for a non-zero result.
        if (totalRemoved > 0) {
            this.entitiesRemovedSinceReport.addAndGet(totalRemoved);
            this.lastClearStats = totalRemoved + " Entities have been removed";
        } else {
            this.lastClearStats = "0 Entities have been removed";
        }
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
                // The configured default must be exactly CHAT, TITLE or ACTIONBAR, because valueOf
                // is case-sensitive. It is evaluated for every player, even one with a stored
                // choice.
                MessageLocation loc = this.playerMessageLocations.getOrDefault(uuid, MessageLocation.valueOf(this.defaultMessageLocation));
                switch (loc) {
                    case TITLE:
                        // The message goes in the subtitle slot under an empty title, and without
                        // the chat prefix.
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
                // A sound plays only when the global toggle is on, the configured name parsed to a
                // sound, and the player has not turned sounds off.
                if (this.countdownSoundsEnabled && sound != null && this.playerSoundsEnabled.getOrDefault(uuid, true)) {
                    player.playSound(player.getLocation(), sound, this.successVolume, this.successPitch);
                }
            }
        }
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
        // The reason passed on is "clear:" plus the scope, for example "clear:auto".
        return this.removeForLagClear(entity, "clear:" + type);
    }

    /**
     * True when any argument from index 2 on is an exact preview/dry-run flag.
     */
    private static boolean hasPreviewFlag(String[] args) {
        // The first two arguments are never treated as flags. Matching is case-insensitive, so
        // "--PREVIEW" also counts.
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
        long startedAt = System.nanoTime();
        // -1 gives an unlimited scan so the breakdown covers every match.
        ClearPreview preview = this.previewClear(type, -1);
        // Integer division truncates, so 1999999 ns reports as 1 ms.
        long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L;
        sender.sendMessage(LangManager.get("commands.clear.preview.header", "{type}", type));
        // With no matches, only the header and the nothing line are sent, without the footer.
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
        // At least one line is always shown; the default is 10.
        int limit = Math.max(1, this.getConfig().getInt("dry-run.preview-top-entries", 10));
        // Highest count first, with ties ordered by label, so equal counts list in a stable order.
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
        // With 14 labels and a limit of 10, this reports 4 more.
        if (ranked.size() > limit) {
            sender.sendMessage(LangManager.get("commands.clear.preview.more",
                    "{count}", String.valueOf(ranked.size() - limit)));
        }
        // Sorted by count only, so worlds with equal counts keep HashMap order.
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
        if (this.metricsHistoryManager == null || !this.metricsHistoryManager.isEnabled()) {
            sender.sendMessage(LangManager.getWithPrefix("errors.feature-disabled", "{feature}", "metrics history"));
            return;
        }
        long window = MetricsHistoryManager.parseWindow(windowArg);
        // A non-positive window means the argument could not be parsed.
        if (window <= 0L) {
            sender.sendMessage(LangManager.getWithPrefix("errors.usage", "{usage}",
                    "/clearlag history <30m|24h|7d>"));
            return;
        }
        // The bucket count is clamped to 4..48, so a configured 100 becomes 48 and 2 becomes 4.
        int buckets = Math.max(4, Math.min(48, this.getConfig().getInt("metrics-history.trend-buckets", 24)));
        sender.sendMessage(LangManager.getWithPrefix("commands.history.querying", "{window}", windowArg));
        // The summary is built off the main thread, and rendering is handed back to the main
        // thread with runTask.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            MetricsHistoryManager.Summary summary = this.metricsHistoryManager.summarize(window, buckets);
            Bukkit.getScheduler().runTask(this, () -> this.renderMetricsHistory(sender, windowArg, summary));
        });
    }
}
