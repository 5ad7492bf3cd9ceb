package com.zennotor.clearlag;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    private File logFile;
    private YamlConfiguration logConfig;
    private boolean discordWebhookEnabled;
    private String discordWebhookUrl;
    private final AtomicInteger lastUnloadCount = new AtomicInteger(0);

    private boolean mobSpawnLimitEnabled;
    private int hostileMobLimitPer4Chunks;
    private int passiveMobLimitPer4Chunks;
    private boolean mobMigrationEnforcementEnabled;
    private int mobMigrationEnforcementIntervalSeconds;
    private BukkitTask mobMigrationEnforcementTask;

    private boolean debugModeEnabled;

    // --- Автоматика (шедулер) ---
    private boolean autoUnloadEnabled;
    private int autoUnloadInterval;
    private int autoUnloadEntityThreshold;
    private double autoUnloadMinPlayerDistanceSq;
    private List<String> autoUnloadExcludedWorlds;
    private boolean autoUnloadExcludeImportant;
    private BukkitTask autoUnloadTask;

    // Mob Stacking
    private boolean mobStackingEnabled; private double stackRadiusH; private double stackRadiusV;
    private int stackInterval; private int minStackSize; private int maxStackSize; private String stackNameFormat;
    private List<String> mobStackingExcludedMobs;
    private final Map<String, Boolean> mobStackingExclusions = new HashMap<>();
    private BukkitTask mobStackingTask;

    // Anti-lag
    private boolean antiPhysicsAbuseEnabled;
    private int physicsCheckInterval; private int physicsThreshold; private String physicsAction; private int physicsLimitDuration;
    private final AtomicInteger fallingBlockCounter = new AtomicInteger(0);
    private BukkitTask antiPhysicsCheckTask;
    private volatile boolean physicsLimited = false; private long physicsLimitEndTime = 0;

    private int projectileMaxAgeTicks;
    private int projectileLimiterCheckIntervalTicks;
    private List<String> projectileLimiterExcludedTypes;
    private BukkitTask projectileLimiterTask;

    // Per-world entity Limits
    private Map<String, int[]> perWorldSpawnLimits = new HashMap<>();

    // Интеграции
    private HookManager hookManager;

    // Использование фильтров для образования стеков
    private Map<EntityType, Integer> mobStackingFilters = new HashMap<>();

    private ChunkScanner chunkScanner;

    /**
     * Scans run through the shared ChunkScanner, so a run is skipped rather than queued while
     * another scan is still in progress.
     */
    private void startAutoUnloadTask() {
        autoUnloadTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The flag is re-read on every run, so turning auto-unload off cancels the timer
                // at its next firing.
                if (!autoUnloadEnabled) {
                    cancel();
                    return;
                }

                debugLog("Starting automatic laggy chunk scan...");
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
                    // The chunk may have been unloaded between the scan snapshot and this
                    // callback, so it is checked again before use.
                    if (!chunk.isLoaded()) continue;
                    World world = chunk.getWorld();

                    // Entities are re-read live here, so the threshold test uses the current count
                    // rather than the snapshot's entityCount.
                    Entity[] entities = chunk.getEntities();

                    if (entities.length >= autoUnloadEntityThreshold) {
                        boolean playerNearby = false;
                        // A distance of zero or less turns off the player-proximity check
                        // entirely.
                        if (autoUnloadMinPlayerDistanceSq > 0) {
                            // The center is block (x*16+8, 128, z*16+8), so chunk (2,-3) gives
                            // (40, 128, -40). Height counts toward the squared distance.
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

                        if (autoUnloadExcludeImportant) {
                            boolean hasImportantMob = false;
                            for (Entity entity : entities) {
                                // The "auto-clear" context decides which mobs protect a whole
                                // chunk from being unloaded.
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

                        // unload(true) saves the chunk, and a false result leaves it loaded and
                        // uncounted.
                        if (chunk.unload(true)) {
                            unloadedCount++;
                            debugLog("Unloaded laggy chunk at [" + world.getName() + "] " + chunk.getX() + ", " + chunk.getZ() + " (Entities: " + entities.length + ")");
                            continue;
                        }
                        debugLog("Failed to unload chunk at [" + world.getName() + "] " + chunk.getX() + ", " + chunk.getZ());
                    } else {
                        // This relies on the scan result being sorted by entity count in
                        // descending order (see ChunkData.compareTo), so every chunk after the
                        // first one under the threshold is treated as under it too.
                        break; // данные отсортированы убыванием, условие все равно не выполнится
                    }
                }

                // This is set on every run, so a run that unloads nothing resets the stored count
                // to 0.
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

    private void enforceMobMigrationCaps() {
        for (World world : Bukkit.getWorlds()) {
            String worldName = world.getName();
            int hostileLimit = hostileMobLimitPer4Chunks;
            int passiveLimit = passiveMobLimitPer4Chunks;

            int[] worldOverride = perWorldSpawnLimits.get(worldName);
            if (worldOverride != null) {
                // A negative override value keeps the global limit. A negative final limit skips
                // trimming for that category.
                if (worldOverride[0] >= 0) {
                    hostileLimit = worldOverride[0];
                }
                if (worldOverride[1] >= 0) {
                    passiveLimit = worldOverride[1];
                }
            }

            // Chunk keys come from chunkKey, so chunk coordinates can be rebuilt from them when
            // the 3x3 window is built.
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
     * For each chunk that holds mobs, this counts the mobs in the 3x3 chunks around it and removes
     * removable ones until the count is at most limit. Removed mobs are taken out of their own
     * chunk's list, so overlapping windows later in the loop do not count them again.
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
                // Entities that died or were removed since grouping are skipped and do not reduce
                // the excess.
                if (!entity.isValid() || entity.isDead()) continue;
                if (isExcludedMob(entity, "mob-spawn-limiter")) continue;

                // The window spans neighbouring chunks, so the entity's own chunk list has to be
                // found again before it can be updated.
                Chunk ownChunk = entity.getLocation().getChunk();
                List<LivingEntity> ownList = byChunk.get(chunkKey(ownChunk.getX(), ownChunk.getZ()));

                if (removeForLagClear(entity, "mob-spawn-limiter:periodic-enforcement")) {
                    if (ownList != null) ownList.remove(entity);
                    excess--;
                }
            }

            // Anything left over here is made up of excluded mobs or mobs whose removal failed.
            if (excess > 0) {
                debugLog("Mob migration cap still exceeded after trim around chunk [" + cx + "," + cz + "] - remaining excess (" + excess + ") is made up of excluded mobs.");
            }
        }
    }

    /**
     * Masking x keeps a negative x from sign-extending into the z half. For x=-1, z=2 the key is
     * 0x00000002FFFFFFFF.
     */
    private static long chunkKey(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    /**
     * The int cast restores the sign, so the low half 0xFFFFFFFF becomes -1 again.
     */
    private static int chunkKeyX(long key) {
        return (int) (key & 0xFFFFFFFFL);
    }

    private static int chunkKeyZ(long key) {
        // The unsigned shift followed by the int cast restores a negative z exactly.
        return (int) (key >>> 32);
    }

    private void startMobStackingTask() { mobStackingTask = new BukkitRunnable() {
        @Override public void run() {
            if (!mobStackingEnabled) { cancel(); return; }
            for (World world : Bukkit.getWorlds()) {
                // The list is copied because removing stacked mobs changes the world's entity list
                // during iteration. Mobs removed earlier in this loop fail isValid and are
                // skipped.
                List<LivingEntity> entities = new ArrayList<>(world.getLivingEntities());
                for (LivingEntity entity : entities) {
                    if (!entity.isValid() || getInternalStackSize(entity) > 1) continue;
                    boolean isBaby = entity instanceof Ageable && !((Ageable) entity).isAdult();
                    if (!isStackable(entity)) continue;
                    List<LivingEntity> stack = new ArrayList<>();
                    stack.add(entity);
                    Collection<Entity> nearbyEntities = entity.getNearbyEntities(stackRadiusH, stackRadiusV, stackRadiusH);
                    for (Entity nearby : nearbyEntities) {
                        // Only unstacked mobs of the same type join the stack, and adults and
                        // babies never mix.
                        if (nearby instanceof LivingEntity && nearby.getType() == entity.getType() && nearby.isValid() && getInternalStackSize(nearby) <= 1) {
                            LivingEntity nearbyLiving = (LivingEntity) nearby;
                            if (!isStackable(nearbyLiving)) continue;
                            boolean nearbyIsBaby = nearbyLiving instanceof Ageable && !((Ageable) nearbyLiving).isAdult();
                            if (isBaby == nearbyIsBaby) stack.add(nearbyLiving);
                        }
                    }
                    // A per-type filter can only raise the effective minimum, because minStackSize
                    // is checked first. With min 3 and filter 5, a group of 4 is not stacked.
                    if (stack.size() >= minStackSize) {
                        LivingEntity baseMob = stack.get(0);
                        int requiredSize = mobStackingFilters.getOrDefault(baseMob.getType(), minStackSize);
                        if (stack.size() >= requiredSize) {
                            int stackSize = stack.size();
                            // Mobs beyond maxStackSize stay in the world and are not removed.
                            if (stackSize > maxStackSize) stackSize = maxStackSize;
                            setInternalStackState(baseMob, stackSize);
                            if (isBaby && baseMob instanceof Ageable) ((Ageable) baseMob).setBaby();
                            // Index 0 is the base mob that carries the stack, so removal starts at
                            // 1.
                            for (int i = 1; i < stackSize; i++) removeForLagClear(stack.get(i), "mob-stacking");
                            debugLog("Created a new stack of " + baseMob.getType().name() + " with size " + stackSize);
                        }
                    }
                }
            }
        }}.runTaskTimer(this, stackInterval, stackInterval);
    }

    /**
     * An exclusion key missing from mobStackingExclusions counts as enabled. The "bred" check
     * excludes every Breedable mob, not only mobs that were bred.
     */
    private boolean isStackable(LivingEntity mob) { if (mob.getType() == EntityType.PLAYER || !mob.isValid()) return false; if (getInternalStackSize(mob) > 1) return false; if (hookManager != null && hookManager.isExternallyStacked(mob)) return false; if (mobStackingExcludedMobs.contains(mob.getType().name())) return false; if (mobStackingExclusions.getOrDefault("named", true) && mob.getCustomName() != null) return false; if (mobStackingExclusions.getOrDefault("bred", true) && mob instanceof Breedable) return false; if (mobStackingExclusions.getOrDefault("tagged", true) && mob.getScoreboardTags().contains("clearlag_exclude")) return false; if (mobStackingExclusions.getOrDefault("tamed", true) && mob instanceof Tameable && ((Tameable) mob).isTamed()) return false; if (mobStackingExclusions.getOrDefault("leashed", true) && mob.isLeashed()) return false; return true; }

    /**
     * "{type}" and "{count}" are replaced first, then '&' color codes are translated.
     */
    private String formatStackName(EntityType type, int count) { String typeName = getFormattedEntityTypeName(type); return ChatColor.translateAlternateColorCodes('&', stackNameFormat.replace("{type}", typeName).replace("{count}", String.valueOf(count))); }

    /**
     * Projectiles carrying passengers are never removed. Others go once ticksLived exceeds
     * projectileMaxAgeTicks.
     */
    private void startProjectileLimiterTask() { projectileLimiterTask = new BukkitRunnable() { @Override public void run() { for (World world : Bukkit.getWorlds()) { for (Entity entity : world.getEntities()) { if (!(entity instanceof Projectile) || !entity.getPassengers().isEmpty() || projectileLimiterExcludedTypes.contains(entity.getType().name())) continue; if (entity.getTicksLived() > projectileMaxAgeTicks) { removeForLagClear(entity, "projectile-limiter"); } } } } }.runTaskTimer(this, projectileLimiterCheckIntervalTicks, projectileLimiterCheckIntervalTicks); }

    /**
     * The counter is reset on every run, so the threshold applies per check interval. The duration
     * converts at 50 ms per tick, so 200 ticks is 10,000 ms. Expiry is only checked here, so a
     * limit can last up to one interval longer than set. A new trigger pushes the end time
     * forward.
     */
    private void startAntiPhysicsCheckTask() { antiPhysicsCheckTask = new BukkitRunnable() { @Override public void run() { if (!antiPhysicsAbuseEnabled) { cancel(); return; } int count = fallingBlockCounter.getAndSet(0); if (count > physicsThreshold) { getLogger().warning("[Anti-Physics-Abuse] Triggered! " + count + " falling blocks detected."); physicsLimited = true; physicsLimitEndTime = System.currentTimeMillis() + (physicsLimitDuration * 50L); if(physicsAction.equalsIgnoreCase("LIMIT")) { getLogger().warning("Limiting block physics for " + physicsLimitDuration + " ticks."); } else { getLogger().warning("Converting new falling blocks to items for " + physicsLimitDuration + " ticks."); } } if (physicsLimited && System.currentTimeMillis() > physicsLimitEndTime) { physicsLimited = false; debugLog("Block physics limit expired."); } } }.runTaskTimer(this, physicsCheckInterval, physicsCheckInterval); }

    void debugLog(String message) { if (debugModeEnabled) getLogger().info("[DEBUG] " + message); }
    
    /**
     * Each call rewrites the whole log file on the calling thread, and the "logs" list only grows.
     */
    void writeToLog(String message) { if (logConfig == null) return; List<String> logs = logConfig.getStringList("logs"); logs.add("[" + new Date().toString() + "] " + message); logConfig.set("logs", logs); try { logConfig.save(logFile); } catch (IOException e) { getLogger().log(Level.SEVERE, "Could not save log file!", e); } }
    /**
     * Backslashes must be escaped first. Otherwise the backslashes added for quotes and newlines
     * would be doubled.
     */
    private void sendToDiscord(String message) { String jsonPayload = "{\"content\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"}"; sendJsonToDiscord(jsonPayload); }
    /**
     * The request runs on a new thread so the server thread does not wait on HTTP. Any code other
     * than 204 is logged as a failure.
     */
    private void sendJsonToDiscord(String jsonPayload) { if (!discordWebhookEnabled || discordWebhookUrl.isEmpty()) return; new Thread(() -> { try { URL url = new URL(discordWebhookUrl); HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(); connection.setRequestMethod("POST"); connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true); try(OutputStream os = connection.getOutputStream()) { byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8); os.write(input, 0, input.length); } int responseCode = connection.getResponseCode(); if (responseCode != 204) getLogger().warning("Failed to send Discord webhook message. Response code: " + responseCode); } catch (IOException e) { getLogger().log(Level.SEVERE, "Error sending Discord webhook message.", e); } }).start(); }

    /**
     * Null becomes an empty string, which turns off webhook sending. One surrounding pair of
     * double quotes is removed, so "abc" becomes abc.
     */
    private String sanitizeWebhookUrl(String rawWebhookUrl) {
        if (rawWebhookUrl == null) return "";
        String sanitized = rawWebhookUrl.trim();
        if (sanitized.length() >= 2 && sanitized.startsWith("\"") && sanitized.endsWith("\"")) {
            sanitized = sanitized.substring(1, sanitized.length() - 1).trim();
        }
        return sanitized;
    }

    // --- Поиск "лагающих" чанков ---
    /** Snapshot of a chunk's entity counts. */
    static class ChunkData implements Comparable<ChunkData> {
        /**
         * The counts are fixed when the object is built. The chunk is kept so callers can check it
         * again later.
         */
        final String worldName;
        final int x, z;
        final int entityCount;
        final int itemCount;
        final int mobCount;
        final Chunk chunk;

        ChunkData(Chunk chunk) {
            this.chunk = chunk;
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();

            int items = 0, mobs = 0;
            Entity[] entities = chunk.getEntities();
            for (Entity entity : entities) {
                if (entity instanceof Item) items++;
                else if (entity instanceof LivingEntity && !(entity instanceof Player)) mobs++;
            }
            this.entityCount = entities.length;
            this.itemCount = items;
            this.mobCount = mobs;
        }

        @Override
        public int compareTo(ChunkData other) {
            // Сортировка по убыванию общего числа сущностей
            return Integer.compare(other.entityCount, this.entityCount);
        }
    }

    /**
     * Собирает список всех загруженных чанков на сервере, сортирует их
     * и возвращает указанное количество самых нагруженных.
     * @param count Количество чанков для возврата.
     * @return Список "лагающих" чанков.
     */
    private List<ChunkData> findLaggyChunks(int count) {
        List<ChunkData> allChunks = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                allChunks.add(new ChunkData(chunk));
            }
        }
        Collections.sort(allChunks);
        // The result is a subList view backed by allChunks, not a separate copy.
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
        return chunkScanner.scan("chunkfinder", null, results ->
                onResult.accept(results.subList(0, Math.min(count, results.size()))));
    }

}
