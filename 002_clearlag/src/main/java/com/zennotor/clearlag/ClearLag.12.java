package com.zennotor.clearlag;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;

import me.minebuilders.clearlag.events.EntityRemoveEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {
    public boolean updateAvailable = false;
    private String newVersionString = "";

    private boolean spawnerLimitEnabled;
    private int spawnerChunkLimit;
    private int spawnerGlobalLimit;

    private boolean pistonLimitEnabled;
    private int pistonChunkLimit;
    private int pistonBlockDurationSeconds;
    private final Map<Chunk, AtomicInteger> chunkPistonEvents = new ConcurrentHashMap<>();
    private final Map<Chunk, Long> blockedPistonChunks = new ConcurrentHashMap<>();

    private boolean breedingLimitEnabled;
    private int breedingChunkLimit;
    private int breedingGlobalLimit;
    private boolean debugModeEnabled;

    private boolean itemMergeEnabled;

    // Packet Rate Limiter
    private Object packetRateManager; // Reflection-based to avoid ProtocolLib dependency

    // Auto-Updater
    private boolean autoUpdaterEnabled;
    private int autoUpdaterIntervalHours;
    private BukkitTask autoUpdaterTask;

    // Item merging optimization
    private NamespacedKey internalStackSizeKey;

    // Removal effects
    private boolean removalEffectsEnabled;
    private Particle removalEffectParticle;
    private int removalEffectParticleCount;
    private Sound removalEffectSound;
    private float removalEffectSoundVolume;
    private float removalEffectSoundPitch;

    // Fire/lava spread limiter
    private boolean fireLavaSpreadLimiterEnabled;
    private int fireLavaMaxSpreadPerTick;
    private final AtomicInteger fireLavaSpreadCount = new AtomicInteger(0);

    /**
     * LOWEST runs this before other listeners; events that are already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSpawnerSpawn(CreatureSpawnEvent event) {
        if (!spawnerLimitEnabled) return;
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.SPAWNER) return;

        LivingEntity entity = event.getEntity();
        Chunk chunk = entity.getLocation().getChunk();

        // The count includes the spawner that triggered the spawn, so a limit of 3 blocks every
        // spawn in chunks holding 3 or more spawners. The chunk's tile entities are scanned on
        // every spawner spawn.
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

        // Only spawners in loaded chunks of every world are counted, and this scan runs on every
        // spawner spawn that passes the chunk check.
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

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (!pistonLimitEnabled) return;

        Chunk chunk = event.getBlock().getChunk();

        if (isPistonBlocked(chunk)) {
            event.setCancelled(true);
            return;
        }

        // The count only grows; it is cleared when a block expires in isPistonBlocked or when the
        // chunk unloads, so the limit counts all extensions since the last reset, not a rate. The
        // extension that reaches the limit still goes through: with a limit of 50, the 50th
        // extension succeeds and starts the block, and the 51st is cancelled.
        int currentCount = chunkPistonEvents.computeIfAbsent(chunk, k -> new AtomicInteger(0)).incrementAndGet();

        if (currentCount >= pistonChunkLimit) {
            // Multiplied as a long so large second values cannot overflow int; 30 seconds gives
            // 30000 ms, stored as an absolute wall-clock deadline.
            long blockDurationMs = pistonBlockDurationSeconds * 1000L;
            blockedPistonChunks.put(chunk, System.currentTimeMillis() + blockDurationMs);
            String msg = LangManager.get("piston-limit-reached", "{time}", String.valueOf(pistonBlockDurationSeconds));
            // Only players standing inside the blocked chunk receive the message.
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
     * Expired blocks are removed lazily on the next lookup, and the counter is dropped with them
     * so the chunk starts again from zero. The strict comparison keeps the block in force up to
     * and including the deadline millisecond.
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
     * Runs late and also receives events that other listeners have already cancelled.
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

        // Only player breeders with the bypass permission skip both limits; other breeders are
        // always checked.
        if (breeder instanceof Player player && player.hasPermission("clearlag.bypass.limit")) {
            getLogger().info("[DEBUG] Player " + player.getName() + " has bypass permission");
            return;
        }

        // Every Breedable entity in the child's chunk counts toward the limit, not only the
        // child's type.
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

        // The global count sums loaded living entities across all worlds.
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
        // The packet rate limiter is off unless the config enables it.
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
            Object manager = packetRateManagerClass.getConstructor(JavaPlugin.class).newInstance(this);
            // The manager is stored before loadConfig runs, so shutdown is still attempted when
            // loadConfig returns false or throws.
            this.packetRateManager = manager;

            // Configure the manager
            int packetRateMaxPps = getConfig().getInt("packet-rate-limiter.max-packets-per-second", 300);
            int packetRateKickThreshold = getConfig().getInt("packet-rate-limiter.kick-threshold", 10);
            boolean packetRateNotifyAdmins = getConfig().getBoolean("packet-rate-limiter.notify-admins", true);
            boolean packetRateNotifyPlayer = getConfig().getBoolean("packet-rate-limiter.notify-player", true);
            int packetRateBlockDuration = getConfig().getInt("packet-rate-limiter.block-duration-seconds", 10);

            // The method must exist with exactly these six parameter types in this order;
            // otherwise NoSuchMethodException ends in the generic catch and the limiter stays off.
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
        if (packetRateManager != null) {
            try {
                // The class and method are looked up again on every call, and any failure is
                // swallowed so disabling continues.
                Class<?> packetRateManagerClass = Class.forName("com.zennotor.clearlag.PacketRateManager");
                Method shutdownMethod = packetRateManagerClass.getMethod("shutdown");
                shutdownMethod.invoke(packetRateManager);
            } catch (Exception e) {
                // Reflection failed, but this is okay since ProtocolLib might not be present
            }
        }
    }

    /**
     * The chunk count matches any instance of clazz. The global count covers only the entity's own
     * world, unlike the spawner and breeding checks, which sum over all worlds.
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

    private void startAutoUpdaterTask() {
        // The existing timer is cancelled first, so calling this again replaces the timer rather
        // than adding a second one.
        if (autoUpdaterTask != null) {
            autoUpdaterTask.cancel();
            autoUpdaterTask = null;
        }

        if (autoUpdaterEnabled) {
            // Hours are converted to ticks at 20 per second, cast to long before multiplying: 6
            // hours gives 6 * 3600 * 20 = 432000 ticks. The first check runs after one full
            // interval, not at start.
            long intervalTicks = (long) autoUpdaterIntervalHours * 60 * 60 * 20;
            autoUpdaterTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // checkForUpdates schedules its own asynchronous task, so this timer only
                    // hands the work off.
                    checkForUpdates();
                }
            }.runTaskTimerAsynchronously(this, intervalTicks, intervalTicks);
        }
    }

    private void checkForUpdates() {
        if (!autoUpdaterEnabled) return;

        // The network request and JSON parsing run off the main thread.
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
                            // The first element of the returned array is treated as the latest
                            // version; an empty array produces no message.
                            if (!versions.isEmpty()) {
                                JsonObject latestVersion = versions.get(0).getAsJsonObject();
                                String latestVersionNumber = latestVersion.get("version_number").getAsString();
                                String currentVersion = getDescription().getVersion();

                                // Versions are compared as plain strings, so any mismatch in
                                // either direction flags an update.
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
        Chunk chunk = event.getChunk();
        // Dropping both entries on unload keeps the maps limited to loaded chunks, and a chunk
        // that loads again starts unblocked with a zero count.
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
     * Listeners of EntityRemoveEvent can veto by emptying the one-element list. Returns true only
     * when the entity was actually removed; the subsystem name is passed only to debugRemoval.
     */
    private boolean removeForLagClear(Entity entity, String subsystem) {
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
        // Validity is checked again because removal-event listeners run between the first check
        // and this point.
        if (entity == null || !entity.isValid()) {
            return;
        }

        if (removalEffectsEnabled) {
            Location loc = entity.getLocation();
            // Effects are played at the entity's location before it is removed. A null particle or
            // sound skips only that effect. The 0.2 offsets spread the particles, and 0.01 is
            // passed as the extra value.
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

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFireSpread(BlockSpreadEvent event) {
        if (!fireLavaSpreadLimiterEnabled) return;
        if ((event.getSource().getType() == Material.FIRE || event.getNewState().getType() == Material.FIRE)) {
            // Fire and lava share one counter, and cancelled attempts still increment it. With a
            // maximum of 100, the 101st spread and every later one is cancelled until the counter
            // is set back to zero.
            if (fireLavaSpreadCount.incrementAndGet() > fireLavaMaxSpreadPerTick) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLavaSpread(BlockFromToEvent event) {
        if (!fireLavaSpreadLimiterEnabled) return;
        Material type = event.getBlock().getType();
        // Only flows whose source block is lava or fire are counted; water flow is never limited
        // here.
        if (type == Material.LAVA || type == Material.FIRE) {
            if (fireLavaSpreadCount.incrementAndGet() > fireLavaMaxSpreadPerTick) {
                event.setCancelled(true);
            }
        }
    }

    // Listener to restore actual stack size before item is picked up by an entity (LOWEST priority)
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityPickupItemLow(EntityPickupItemEvent event) {
        if (!itemMergeEnabled) return;

        Item item = event.getItem();

        // Check if this is a merged item using both metadata and PDC for robustness
        boolean hasMetadata = item.hasMetadata("clearlag_stack_size");
        boolean hasPdc = internalStackSizeKey != null &&
                         item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER);

        if (hasMetadata || hasPdc) {
            // Sizes of 1 or less leave the stack untouched. This LOWEST handler sets the full
            // amount so the pickup takes the real count; the MONITOR handler then records what is
            // left.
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
        if (!itemMergeEnabled) return;

        Item item = event.getItem();

        boolean hasMetadata = item.hasMetadata("clearlag_stack_size");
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
        if (!itemMergeEnabled) return;

        Item item = event.getItem();

        // Check if this is a merged item using both metadata and PDC for robustness
        boolean hasMetadata = item.hasMetadata("clearlag_stack_size");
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
        if (!itemMergeEnabled) return;

        Item item = event.getItem();

        boolean hasMetadata = item.hasMetadata("clearlag_stack_size");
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
        if (!itemMergeEnabled) return;

        Chunk chunk = event.getChunk();
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Item) {
                Item item = (Item) entity;
                ItemStack stack = item.getItemStack();
                if (stack == null) continue;

                // Check both metadata and PDC for merged stacks
                boolean hasMetadata = item.hasMetadata("clearlag_stack_size");
                boolean hasPdc = internalStackSizeKey != null &&
                                 item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER);

                int amount = stack.getAmount();
                if (hasMetadata || hasPdc) {
                    int actualSize = getItemStackSize(item);
                    setItemStackState(item, actualSize);
                } else {
                    // Unmarked items holding more than their material's maximum, such as 100 of a
                    // 64-stack, are marked with their current amount so they are tracked from now
                    // on.
                    if (amount > stack.getMaxStackSize()) {
                        setItemStackState(item, amount);
                    }
                }
            }
        }
    }

    private void restoreItemStacksOnStartup() {
        if (!itemMergeEnabled) return;

        // Runs on the main thread 20 ticks after scheduling and covers entities in chunks that
        // were already loaded, for which no ChunkLoadEvent fires.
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
                            boolean hasMetadata = item.hasMetadata("clearlag_stack_size");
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
}
