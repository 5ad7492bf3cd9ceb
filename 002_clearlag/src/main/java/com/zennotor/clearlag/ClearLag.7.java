package com.zennotor.clearlag;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    // Plugin instance
    public ClearLag plugin;

    // Update variables
    public boolean updateAvailable = false;
    private String newVersionString = "";

    // Statistics
    private final AtomicInteger lastClearItems = new AtomicInteger(0);
    private final AtomicInteger lastClearEntities = new AtomicInteger(0);
    private final AtomicInteger lastClearTotal = new AtomicInteger(0);
    private final AtomicInteger lastUnloadCount = new AtomicInteger(0);
    private String lastClearStats = "No data";

    // Optimization Feature Variables
    private boolean redstoneOptimizationEnabled;
    private boolean armorStandLimitEnabled;
    private int armorStandChunkLimit, armorStandGlobalLimit;
    private boolean itemFrameLimitEnabled;
    private int itemFrameChunkLimit, itemFrameGlobalLimit;
    private boolean mobSpawnLimitEnabled;
    private int hostileMobLimitPer4Chunks, passiveMobLimitPer4Chunks;
    private boolean hopperOptimizationEnabled;
    private long hopperTransferCooldownMs;
    /**
     * Hopper location to the time of its last allowed transfer, in ms.
     */
    private final Map<Location, Long> lastHopperMove = new ConcurrentHashMap<>();
    private boolean farmLimiterEnabled;
    private int farmMaxHeight;
    private final Set<Material> farmLimiterBlocks = new HashSet<>();
    private boolean mobAIOptimizationEnabled;
    private boolean debugModeEnabled;

    // Clock Detector variables
    private boolean fastClockDetectorEnabled;
    private final Map<Chunk, AtomicInteger> chunkRedstoneActivations = new ConcurrentHashMap<>();
    /**
     * Chunk to the time, in ms, when its redstone block expires.
     */
    private final Map<Chunk, Long> blockedRedstoneChunks = new ConcurrentHashMap<>();
    private int redstoneMaxUpdatesPerTick;
    /**
     * Per-chunk pair of {game tick, updates counted in that tick}.
     */
    private final Map<Chunk, long[]> redstoneTickCounts = new ConcurrentHashMap<>();

    // Command Blocker variables
    private boolean deathItemProtectionEnabled;
    private boolean blockVersionCommand;
    private boolean blockPluginsCommand;
    private List<String> blacklistedCommands = new ArrayList<>();

    // Auto Unload variables
    private int autoUnloadEntityThreshold;

    // Liquid Flow Limiter variables
    private boolean liquidFlowLimiterEnabled;
    private final Map<World, AtomicInteger> worldFlowUpdates = new ConcurrentHashMap<>();
    private final Map<World, Long> blockedFlowWorlds = new ConcurrentHashMap<>();

    // Portal Cooldown variables
    private boolean portalCooldownEnabled;
    private int portalCooldownSeconds;
    private boolean portalCooldownMobs;
    private boolean portalCooldownPlayers;
    /**
     * Entity to the time, in ms, when its portal cooldown ends.
     */
    private final Map<UUID, Long> teleportCooldowns = new ConcurrentHashMap<>();

    // Entity counts
    private Map<Chunk, Map<EntityType, Integer>> chunkEntityCounts;
    private Map<EntityType, Integer> globalEntityCounts;

    // CPU Load Cache
    private final AtomicReference<Double> cachedCpuLoad = new AtomicReference<>(-1.0);

    // Re-drops the death items one tick later, tagged with their drop time
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!deathItemProtectionEnabled) {
            return;
        }
        if (event.getDrops().isEmpty()) {
            return;
        }

        final Player player = event.getEntity();
        // Copy the drops before clearing them. Clearing stops the normal drop, and the copy is
        // dropped one tick later at the player's location.
        final List<ItemStack> drops = new ArrayList<>(event.getDrops());
        event.getDrops().clear();
        // All items from one death share this timestamp, stored as metadata on each dropped
        // entity.
        final long dropTime = System.currentTimeMillis();

        new BukkitRunnable() {
            @Override
            public void run() {
                for (ItemStack itemStack : drops) {
                    // Skips null and air stacks.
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
        // Only operators are told, and only when an update is flagged. The message waits 60 ticks
        // after the join.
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
        Player player = event.getPlayer();
        // Operators and holders of the bypass permission are never blocked or hidden from.
        if (player.isOp() || player.hasPermission("clearlag.bypass.commandblock")) {
            return;
        }

        String commandMessage = event.getMessage().toLowerCase();
        // Only the first word counts, with its leading slash removed below. Blacklist entries
        // therefore match only when they are lowercase and written without a slash.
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

        // The blacklist is checked only when the version or plugins block has not already
        // cancelled the command.
        if (!event.isCancelled() && !blacklistedCommands.isEmpty()) {
            if (blacklistedCommands.contains(command)) {
                event.setCancelled(true);
            } else {
                // Check for commands without a namespace (e.g., bukkit:help -> help)
                int colonIndex = command.indexOf(':');
                // A colon as the last character leaves no name to check, so "bukkit:" is skipped.
                // "essentials:help" is checked as "help".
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
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission("clearlag.bypass.commandblock")) {
            return;
        }

        Collection<String> commands = event.getCommands();

        if (blockVersionCommand) {
            // The sent command names are not lowercased, so matching here ignores case.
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
        boolean fastClock = fastClockDetectorEnabled;
        // A limit of 0 or less turns the per-tick limiter off even when the option is enabled.
        boolean redstoneOpt = redstoneOptimizationEnabled && redstoneMaxUpdatesPerTick > 0;

        if (!fastClock && !redstoneOpt) {
            return;
        }

        Chunk chunk = event.getBlock().getChunk();

        // --- Clock Detector Logic ---
        if (fastClock) {
            // A blocked chunk holds every redstone signal at its old current until the expiry
            // time. An expired entry is removed here, on the first event after it lapses.
            if (blockedRedstoneChunks.containsKey(chunk)) {
                long expiryTime = blockedRedstoneChunks.get(chunk);
                if (System.currentTimeMillis() < expiryTime) {
                    event.setNewCurrent(event.getOldCurrent());
                    return;
                } else {
                    blockedRedstoneChunks.remove(chunk);
                }
            }
        }

        // --- Redstone Optimization (Updates per Tick) ---
        if (redstoneOpt) {
            long gameTime = event.getBlock().getWorld().getGameTime();
            // Each chunk keeps {game tick, updates in that tick}; the count restarts when the
            // world's game time moves on. With a limit of 50, the 51st update in the same tick
            // keeps its old current. Throttled updates return before being recorded for the clock
            // detector below.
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
            // Only updates that passed both checks above are counted as chunk activity.
            chunkRedstoneActivations.computeIfAbsent(chunk, k -> new AtomicInteger(0)).incrementAndGet();
        }
    }

    // Limits the speed of hopper transfers
    @EventHandler(ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // A cooldown of 0 or less turns the hopper limiter off.
        if (!hopperOptimizationEnabled || hopperTransferCooldownMs <= 0) {
            return;
        }

        if (event.getSource().getType() != InventoryType.HOPPER) {
            return;
        }

        org.bukkit.inventory.Inventory sourceInventory = event.getSource();
        // Inventories without a location are never throttled.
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

        // The time is stored only for allowed moves, so the cooldown runs from the last transfer
        // that went through.
        lastHopperMove.put(loc, now);

        // Clean up old entries
        if (lastHopperMove.size() > 10000) {
            lastHopperMove.values().removeIf(t -> now - t > hopperTransferCooldownMs * 4);
        }
    }

    // Limits the height of growing farm blocks like cactus and sugarcane
    @EventHandler(ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        if (!farmLimiterEnabled || farmMaxHeight <= 0 || farmLimiterBlocks.isEmpty()) {
            return;
        }

        // The type comes from the new state because the block that grows into the space starts as
        // something else.
        Material growingType = event.getNewState().getType();
        if (!farmLimiterBlocks.contains(growingType)) {
            return;
        }

        int belowCount = 0;
        Block below = event.getBlock().getRelative(BlockFace.DOWN);
        while (below.getType() == growingType) {
            belowCount++;
            // The loop stops once the cap is reached, so it reads at most farmMaxHeight blocks
            // however tall the column is.
            if (belowCount >= farmMaxHeight) break; // Early exit for performance
            below = below.getRelative(BlockFace.DOWN);
        }

        // The growing block would make the column belowCount + 1 tall. With a max height of 3,
        // three blocks below give 4 > 3 and growth is cancelled. Two blocks below give 3, which is
        // allowed.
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

    // Controls the cooldown of Nether/End portals
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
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

    public void incrementEntityCount(Chunk chunk, EntityType type) {
        chunkEntityCounts.computeIfAbsent(chunk, k -> new ConcurrentHashMap<>()).merge(type, 1, Integer::sum);
        globalEntityCounts.merge(type, 1, Integer::sum);
        debugLog("Incremented " + type.name() + " in chunk " + chunk.getX() + "," + chunk.getZ() + ". Chunk count: " + getChunkEntityCount(chunk, type) + ", Global count: " + getGlobalEntityCount(type));
    }

    public void decrementEntityCount(Chunk chunk, EntityType type) {
        chunkEntityCounts.computeIfAbsent(chunk, k -> new ConcurrentHashMap<>()).merge(type, -1, Integer::sum);
        globalEntityCounts.merge(type, -1, Integer::sum);
        debugLog("Decremented " + type.name() + " in chunk " + chunk.getX() + "," + chunk.getZ() + ". Chunk count: " + getChunkEntityCount(chunk, type) + ", Global count: " + getGlobalEntityCount(type));
    }

    public int getChunkEntityCount(Chunk chunk, EntityType type) {
        // An untracked chunk or type reads as 0.
        return chunkEntityCounts.getOrDefault(chunk, new HashMap<>()).getOrDefault(type, 0);
    }

    public int getGlobalEntityCount(EntityType type) { return globalEntityCounts.getOrDefault(type, 0); }

    public void initializeChunkCounts(Chunk chunk) {
        // Counting happens only the first time a chunk is seen, so repeated calls never
        // double-count. Only armor stands and item frames are counted, and each one is also added
        // to the global total.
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

    public void removeChunkCounts(Chunk chunk) {
        // Subtracts the chunk's counts from the global totals so that they stay equal to the sum
        // over tracked chunks.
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
            // The server's own getTPS is tried first. If that fails, the first of the listed
            // fields on the underlying server object that holds a double[] is used.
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
            // If no TPS source is found, full speed (20) is reported.
            return new double[]{20.0, 20.0, 20.0};
        } catch (Exception fallbackEx) {
            return new double[]{20.0, 20.0, 20.0};
        }
    }

    // Current TPS capped at 20; 0 when the value is unusable
    public double getCurrentTps() {
        double tps = getSpigotTPS()[0];

        // NaN or non-positive readings report 0. Readings above 20 are capped at 20.
        if (Double.isNaN(tps) || tps <= 0.0) {
            return 0.0;
        }

        return Math.min(20.0, tps);
    }

    public double getCachedCpuLoad() {
        Double value = cachedCpuLoad.get();
        return value == null ? -1.0 : value;
    }

    private double getProcessCpuLoad() {
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                double load = ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad();
                // The bean gives a fraction from 0 to 1, so 0.25 becomes 25.0. NaN or negative
                // values, which occur before a reading exists, give 0. -1 means the bean type is
                // not available.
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
        // Writers must lock on the same list. The tail is copied under the lock so the sum is
        // computed without holding it. With 10 entries and seconds = 3, entries 7 to 9 are
        // averaged. With fewer entries than seconds, all entries are averaged.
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
        // Shows at most two decimals with trailing zeros dropped: 19.5 prints as "19.5" and 20.0
        // prints as "20".
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(average);
    }

    private void startCpuSamplingTask() {
        // Samples once per second off the main thread. Readers use the cached value, which stays
        // -1 until the first sample.
        new BukkitRunnable() {
            @Override
            public void run() {
                cachedCpuLoad.set(getProcessCpuLoad());
            }
        }.runTaskTimerAsynchronously(this, 20L, 20L); // Runs every second
    }
}
