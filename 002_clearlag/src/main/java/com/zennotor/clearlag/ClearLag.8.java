package com.zennotor.clearlag;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    // --- Class Fields & Instances ---
    private boolean discordWebhookEnabled;
    private String discordWebhookUrl;


    private int discordReportInterval;
    private BukkitTask discordReportTask;
    private final AtomicInteger entitiesRemovedSinceReport = new AtomicInteger(0);


    private boolean autoClearUseExcludeLists;
    private List<String> excludedEntities;
    private List<String> excludedWorlds;
    private double mobDespawnDistance;
    private int mobAICheckInterval;
    private double tpsWarningThreshold;
    private int warningCheckInterval;
    private int performanceWarningStartupDelay;

    private boolean debugModeEnabled;


    private int bossBarRefreshInterval;
    private BarColor bossBarColor;
    private BarStyle bossBarStyle;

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

    private List<Double> tpsHistory;
    private List<Double> msptHistory;
    private List<Double> cpuHistory;
    private List<Double> ramHistory;

    private final AtomicReference<Double> cachedCpuLoad = new AtomicReference<>(-1.0);
    private HookManager hookManager;

    private BukkitTask mobAITask;
    private BukkitTask warningTask;





    private void startPerformanceMonitoringTask() {
        startCpuSamplingTask();

        new BukkitRunnable() {
            @Override
            public void run() {
                double[] recentTps = getSpigotTPS();
                double tps = recentTps[0];
                // Each history list is capped at 7200 samples. One sample is taken every 20 ticks
                // (about one second at 20 TPS), so the window is roughly two hours. The oldest
                // entry is dropped before the new one is added.
                if (tpsHistory.size() >= 7200) tpsHistory.remove(0);
                tpsHistory.add(tps);

                // This value is derived from TPS, not measured: 20 TPS gives 2.5, 10 TPS gives
                // 5.0, and a TPS of 0 gives Infinity.
                double mspt = 50.0 / tps;
                if (msptHistory.size() >= 7200) msptHistory.remove(0);
                msptHistory.add(mspt);

                // The cached load starts at -1.0, so history records -1.0 until a CPU sample has
                // been stored.
                double cpuLoad = cachedCpuLoad.get();
                if (cpuHistory.size() >= 7200) cpuHistory.remove(0);
                cpuHistory.add(cpuLoad);

                // Dividing by 1048576 converts bytes to MiB, and integer division truncates. Used
                // memory is heap currently allocated minus its free part, not the maximum heap.
                long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
                long freeMemory = Runtime.getRuntime().freeMemory() / 1048576;
                double usedMemory = totalMemory - freeMemory;
                if (ramHistory.size() >= 7200) ramHistory.remove(0);
                ramHistory.add(usedMemory);

                // After recording TPS, check if lag snapshot should trigger
                if (lagSnapshotsEnabled && tps < lagSnapshotTpsThreshold) {
                    long nowTime = System.currentTimeMillis();
                    // The product is widened to long so large cooldowns don't overflow int.
                    // lastLagSnapshotTime starts at 0, so the first sample below the threshold
                    // triggers a snapshot at once.
                    if (nowTime - lastLagSnapshotTime > lagSnapshotCooldownSeconds * 1000L) {
                        lastLagSnapshotTime = nowTime;
                        // This runs in a synchronous timer, so the snapshot can read worlds and
                        // entities on the main thread.
                        createLagSnapshot("Auto-Triggered (TPS: " + String.format("%.2f", tps) + ")");
                    }
                }
            }
        }.runTaskTimer(this, 20L, 20L);
    }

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
                // Boss bar progress must stay within 0.0–1.0. TPS readings can exceed 20, so the
                // ratio is clamped, e.g. 20.4 / 20 becomes 1.0.
                performanceBossBar.setProgress(Math.min(1.0, tps / 20.0));

                // Only update color if it actually changed
                if (bossBarDynamicColor) {
                    // These thresholds match formatTPS: 18 and above is good, 15 to below 18 is
                    // warning, below 15 is bad.
                    BarColor targetColor = tps >= 18.0 ? bossBarColorGood : (tps >= 15.0 ? bossBarColorWarning : bossBarColorBad);
                    if (performanceBossBar.getColor() != targetColor) {
                        performanceBossBar.setColor(targetColor);
                    }
                }
            }
        }.runTaskTimer(this, 0L, bossBarRefreshInterval);
    }

    /**
     * Text colour bands: 18 and above is green, 15 to below 18 is yellow, anything lower is red.
     */
    private String formatTPS(double tps) {
        if (tps >= 18.0) return ChatColor.GREEN + String.format("%.2f", tps);
        if (tps >= 15.0) return ChatColor.YELLOW + String.format("%.2f", tps);
        return ChatColor.RED + String.format("%.2f", tps);
    }

    /**
     * Example: 90061000 ms gives "1d 1h 1m". Seconds are dropped once the span reaches a day.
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
        // The log lists the top five chunks, while the Discord embed below gets its own top three.
        findLaggyChunks(5).forEach(data -> snapshot.append("- [").append(data.worldName).append("] ").append(data.x).append(", ").append(data.z).append(": ").append(data.entityCount).append(" entities\n"));

        String result = snapshot.toString();
        getLogger().info(result);

        if (lagSnapshotSaveToFile) {
            File snapshotDir = new File(getDataFolder(), "snapshots");
            // The result of mkdirs is not checked. If the directory can't be created, the
            // FileWriter below fails with an IOException, which is logged.
            if (!snapshotDir.exists()) {
                snapshotDir.mkdirs();
            }
            // File names have one-second resolution. A second snapshot in the same second
            // overwrites the earlier file, because FileWriter truncates.
            String fileName = "snapshot_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".txt";
            File snapshotFile = new File(snapshotDir, fileName);
            try (FileWriter writer = new FileWriter(snapshotFile)) {
                writer.write(result);
            } catch (IOException e) {
                getLogger().severe("Could not save lag snapshot to file: " + e.getMessage());
            }
        }

        if (discordWebhookEnabled && !discordWebhookUrl.isEmpty()) {
            // The same TPS array is passed on so the embed matches the logged TPS. RAM is read
            // again inside the embed method and may differ slightly.
            sendLagSnapshotEmbed(reason, tps, totalEntities, totalLoadedChunks, findLaggyChunks(3));
        }
    }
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

        // The field is left out when no chunks are returned. trim removes the trailing newline
        // from the last entry.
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

    private List<String> aiOptimizationExcludedEntities;


    private void startMobAIOptimizationTask() {
        // Any previous timer is cancelled so that restarting this task never leaves two removal
        // loops running.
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
                        // hookManager may be null. In that case no external stacking check is
                        // made.
                        if (hookManager != null && hookManager.isExternallyStacked(entity)) continue;

                        // Find nearest player distance
                        Player nearest = null;
                        // Squared distances avoid a square root per player. Only players in the
                        // same world are considered, so a mob in a world with no players is always
                        // a removal candidate.
                        double nearestDistSq = Double.MAX_VALUE;
                        for (Player p : world.getPlayers()) {
                            double distSq = p.getLocation().distanceSquared(entity.getLocation());
                            if (distSq < nearestDistSq) {
                                nearestDistSq = distSq;
                                nearest = p;
                            }
                        }

                        // The threshold is squared to compare with squared distances: a distance
                        // of 64 blocks gives 4096.
                        double thresholdSq = mobDespawnDistance * mobDespawnDistance;
                        if (nearest == null || nearestDistSq > thresholdSq) {
                            // The square root is computed only for the reason text and is
                            // truncated to whole blocks.
                            String reason = "ai-optimization(distance=" + (nearest == null ? "no-player" : (int)Math.sqrt(nearestDistSq) + "b") + ")";
                            // Only removals that actually happened are counted.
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

    private volatile long lastTpsWarningSentMillis = 0L;

    private void startPerformanceWarningTask() {
        // Any previous warning timer is cancelled before a new one is scheduled, so warnings are
        // never duplicated.
        if (warningTask != null) warningTask.cancel();

        // The startup delay is in seconds and is converted to ticks for the first run.
        long delayTicks = performanceWarningStartupDelay * 20L;

        warningTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Check TPS warning
                double currentTps = getSpigotTPS()[0];
                if (currentTps < tpsWarningThreshold) {
                    long now = System.currentTimeMillis();
                    // Warnings are limited to one per 5 seconds. Returning only skips this run,
                    // not later ones.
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

    private void startDiscordReportTask() {
        // This report runs asynchronously. It only reads the history and the atomic counter and
        // sends JSON; it never touches worlds.
        discordReportTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!discordWebhookEnabled || discordWebhookUrl.isEmpty()) return;

                String avgTps = getAverage(tpsHistory, discordReportInterval);
                // getAndSet resets the counter atomically, so removals that happen during a report
                // are carried into the next one, not lost.
                int removedEntities = entitiesRemovedSinceReport.getAndSet(0);

                JsonObject embed = new JsonObject();
                embed.addProperty("title", "Server Performance Report");
                embed.addProperty("color", 15158332);

                JsonArray fields = new JsonArray();

                JsonObject tpsField = new JsonObject();
                tpsField.addProperty("name", "Average TPS");
                // "N/A" is the value getAverage returns when there isn't enough data.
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

    // Simple data class for chunk information
    static class ChunkData implements Comparable<ChunkData> {
        final int entityCount;
        final int itemCount;
        final int mobCount;
        final Chunk chunk;
        final String worldName;
        final int x, z;

        ChunkData(Chunk chunk) {
            this.chunk = chunk;
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
            int items = 0, mobs = 0;
            Entity[] entities = chunk.getEntities();
            for (Entity e : entities) {
                if (e instanceof Item) items++;
                else if (e instanceof LivingEntity && !(e instanceof Player)) mobs++;
            }
            this.entityCount = entities.length;
            this.itemCount = items;
            this.mobCount = mobs;
        }

        @Override
        public int compareTo(ChunkData other) {
            // Arguments are swapped for descending order, so sorting puts the chunk with the most
            // entities first.
            return Integer.compare(other.entityCount, this.entityCount); // descending
        }
    }
}
