package com.zennotor.clearlag;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    public BukkitTask clearTask;
    /**
     * nextclear reads this without a lock, so the countdown is kept in an AtomicInteger.
     */
    public AtomicInteger autoClearCountdown = new AtomicInteger(0);
    public boolean autoClearEnabled;
    public int autoClearInterval;
    private boolean clearItems;
    private boolean clearEntities;
    private boolean autoClearUseExcludeLists;
    private List<String> excludedEntities;
    private List<String> excludedItems;
    private String bossBarPermission;

    // Advanced Features
    private BossBar performanceBossBar;
    private List<Double> cpuHistory;
    private List<Double> ramHistory;
    private boolean timeRulesEnabled;
    private boolean timeRulesEventModeEnabled;
    private boolean perWorldProfilesEnabled;
    private final Map<String, WorldClearProfile> perWorldClearProfiles = new HashMap<>();
    /**
     * Each player map is keyed by UUID. A missing entry means that player keeps the default.
     */
    private Map<UUID, Boolean> playerMessagesEnabled = new ConcurrentHashMap<>();
    private ProfilerManager profilerManager;
    private boolean countdownSoundsEnabled;

    // Per-Player Message Location
    public enum MessageLocation { CHAT, TITLE, ACTIONBAR }
    private Map<UUID, MessageLocation> playerMessageLocations = new ConcurrentHashMap<>();
    private String defaultMessageLocation;

    // Per-Player Sound Preference
    private Map<UUID, Boolean> playerSoundsEnabled = new ConcurrentHashMap<>();
    private ChunkScanner chunkScanner;

    /**
     * Auto-clear settings for one world. A profile built by the worldprofiles command starts as a
     * copy of the global settings, with a removal cap of -1.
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

    // Internal class for chunk data
    static class ChunkData implements Comparable<ChunkData> {
        final String worldName;
        final int x, z;
        final int entityCount;
        final int itemCount;
        final int mobCount;
        final Chunk chunk;

        /**
         * Holds one chunk's entity counts for the chunk finder, along with its world name and
         * chunk coordinates.
         */
        ChunkData(Chunk chunk) {
            this.chunk = chunk;
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
            
            // The counts are taken once, when this is built, and do not follow later changes in
            // the chunk. Players count toward entityCount but never toward mobs, and any entity
            // that is neither an Item nor a non-player living entity counts only toward
            // entityCount.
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

        @Override
        public int compareTo(ChunkData other) {
            // Sort in descending order (most entities first)
            return Integer.compare(other.entityCount, this.entityCount);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for any other command lets Bukkit show that command's usage text.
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

        // Subcommand names are matched without regard to case.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "clear":
                boolean previewOnly = hasPreviewFlag(args);
                boolean canClear = sender.hasPermission("clearlag.all")
                        || sender.hasPermission("clearlag.clear")
                        || sender.isOp();
                // The preview permission is enough only when the preview flag is present. Without
                // the flag, clearing needs clearlag.all, clearlag.clear or op.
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
                // The preview branch comes after the type check, so a preview accepts exactly the
                // same types as a real clear: items, entity or all.
                if (previewOnly) {
                    sendClearPreview(sender, typeToClear);
                    return true;
                }
                int removedCount = performClear(typeToClear);
                sender.sendMessage(LangManager.getWithPrefix("commands.clear.success", "{count}", String.valueOf(removedCount), "{type}", typeToClear));
                return true;

            case "history":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.history") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                // With no window argument, history defaults to "24h".
                sendMetricsHistory(sender, args.length > 1 ? args[1] : "24h");
                return true;

            case "info":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.info") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                sender.sendMessage(LangManager.get("commands.info.header"));
                sender.sendMessage(LangManager.get("commands.info.version", "{version}", getDescription().getVersion()));
                // Only the first author is shown. plugin.yml must list at least one author, or
                // this call throws.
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
                int killedCount = killMobs(mobType);
                sender.sendMessage(LangManager.getWithPrefix("commands.killmobs.success", "{count}", String.valueOf(killedCount), "{type}", mobType));
                return true;

            case "reload":
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.reload") && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                // The config is reloaded before the task decision, so autoClearEnabled already
                // holds the new value.
                loadConfig();
                sender.sendMessage(LangManager.getWithPrefix("common.reload"));
                // Restart the task with new settings
                if (autoClearEnabled) {
                    startAutoClearTask();
                } else {
                    // When auto-clear is turned off by the reload, the running task is cancelled
                    // and the field is cleared so nothing holds on to it.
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
                // A countdown of zero or less is reported as a clear in progress, not as a time
                // remaining.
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
                    // The counts cover every entity in each world, players included.
                    worldEntityCounts.put(world.getName(), world.getEntities().size());
                }

                // Worlds are sorted by entity count, highest first, and the LinkedHashMap keeps
                // that order for the ranked list.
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
                // Each line averages the most recent N samples. The labels pair 60 samples with "1
                // min" and 3600 with "60 min", so they only read true if one sample is taken per
                // second.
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
                // Dividing by 1048576 (1024 * 1024) turns bytes into MB, for example 2147483648
                // bytes gives 2048. totalMemory is the heap the JVM has currently reserved, not
                // its maximum.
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
                // "#.##" keeps at most two decimals and drops trailing zeros, so 19.987 prints as
                // "19.99" and 20.0 as "20".
                sender.sendMessage(LangManager.get("commands.specs.tps", "{tps}", new DecimalFormat("#.##").format(tpsArray[0])));
                // Specs shows only the latest one-minute average for CPU and RAM, or the no-data
                // text when no samples exist yet.
                String cpuAvg = cpuHistory.isEmpty() ? LangManager.get("commands.specs.no-data") : getAverage(cpuHistory, 60) + "%";
                sender.sendMessage(LangManager.get("commands.specs.cpu", "{value}", cpuAvg));
                String ramAvg = ramHistory.isEmpty() ? LangManager.get("commands.specs.no-data") : getAverage(ramHistory, 60) + " MB";
                sender.sendMessage(LangManager.get("commands.specs.ram", "{value}", ramAvg));
                // This is JVM uptime in milliseconds, not world time.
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
                // A player with no stored entry counts as enabled, so the first toggle stores
                // false.
                boolean currentStatus = playerMessagesEnabled.getOrDefault(playerUUID, true);
                boolean newStatus = !currentStatus;
                playerMessagesEnabled.put(playerUUID, newStatus);
                // Preferences are written on every toggle, so a change survives a restart without
                // a separate save.
                savePlayerPreferences();
                if (newStatus) {
                    player.sendMessage(LangManager.getWithPrefix("commands.togglemessages.enabled"));
                } else {
                    player.sendMessage(LangManager.getWithPrefix("commands.togglemessages.disabled"));
                }
                return true;

            case "bossbar":
                // The boss bar permission comes from the config, not a fixed name.
                if (!sender.hasPermission("clearlag.all") && !sender.hasPermission(bossBarPermission) && !sender.isOp()) {
                    sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
                    return true;
                }
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(LangManager.getWithPrefix("common.player-only"));
                    return true;
                }
                // A null boss bar means the feature is off in the config.
                if (performanceBossBar == null) {
                    sender.sendMessage(ChatColor.RED + "BossBar is disabled in config.");
                    return true;
                }
                // Running the command again toggles it: a player who already sees the bar is
                // removed, everyone else is added.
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
                // The profiler is created the first time it is used. The console passes null in
                // place of a player.
                if (profilerManager == null) profilerManager = new ProfilerManager(this);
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
                    // Zero and negative counts are rejected. Text that is not a number, or a
                    // number beyond the int range, ends up in the NumberFormatException handler.
                    if (count <= 0) {
                        sender.sendMessage(LangManager.getWithPrefix("errors.must-be-positive", "{value}", args[1]));
                        return true;
                    }

                    // A time-sliced scan reports its results later, so tell the sender it is running
                    if (chunkScanner != null && chunkScanner.isTimeSliced()) {
                        sender.sendMessage(LangManager.getWithPrefix("commands.chunkfinder.scanning"));
                    }

                    // The callback may run after this method has returned when the scan is
                    // time-sliced, so the results go to the sender from inside it. A false return
                    // means no scan was started and the callback will not run.
                    boolean started = findLaggyChunksAsync(count, topChunks -> {
                        sender.sendMessage(LangManager.get("commands.chunkfinder.header", "{count}", String.valueOf(topChunks.size())));

                        if (topChunks.isEmpty()) {
                            sender.sendMessage(LangManager.get("commands.chunkfinder.no-chunks"));
                            return;
                        }

                        // Ranks shown to the sender start at 1.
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
                // The feature switch is checked before the permission, so any sender learns that
                // countdown sounds are off, even without permission for the command.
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
// This is the singular "togglemessage", which cycles where messages appear. The plural
// "togglemessages" above only switches them on or off.
if (!sender.hasPermission("clearlag.all") && !sender.hasPermission("clearlag.togglemessage") && !sender.isOp()) {
sender.sendMessage(LangManager.getWithPrefix("errors.no-permission"));
return true;
}
if (!(sender instanceof Player pLoc)) {
sender.sendMessage(LangManager.getWithPrefix("common.player-only"));
return true;
}
UUID uuidLoc = pLoc.getUniqueId();
// With no stored choice, the player starts from the configured default. valueOf matches the exact
// constant name, so defaultMessageLocation must be exactly CHAT, TITLE or ACTIONBAR in upper case.
// Anything else throws before the cycle runs.
MessageLocation loc = playerMessageLocations.getOrDefault(uuidLoc, MessageLocation.valueOf(defaultMessageLocation));
MessageLocation nextLoc;
// The location cycles CHAT to TITLE to ACTIONBAR and back to CHAT. Adding a constant to
// MessageLocation without a case here sends it to CHAT.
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
                    // Checking first that the chunk is loaded matters because getChunkAt would
                    // load an unloaded chunk just so this command could unload it again. The
                    // arguments are chunk coordinates, not block coordinates.
                    if (!world.isChunkLoaded(chunkX, chunkZ)) {
                        sender.sendMessage(LangManager.getWithPrefix("commands.unloadchunk.already-unloaded", "{x}", args[2], "{z}", args[3], "{world}", world.getName()));
                        return true;
                    }
                    Chunk chunkToUnload = world.getChunkAt(chunkX, chunkZ);
                    // Passing true saves the chunk before it is unloaded. A false result means the
                    // server kept the chunk loaded.
                    if (chunkToUnload.unload(true)) {
                        sender.sendMessage(LangManager.getWithPrefix("commands.unloadchunk.success", "{x}", args[2], "{z}", args[3], "{world}", world.getName()));
                    } else {
                        sender.sendMessage(LangManager.getWithPrefix("commands.unloadchunk.fail"));
                    }
                } catch (NumberFormatException e) {
                    // Either coordinate may be the one that failed to parse, so both are shown.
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
                // With no argument the radius is 20. getNearbyEntities takes half-sizes of a box,
                // so a radius of 20 covers a 40-block-wide box centred on the player.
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
                // getNearbyEntities does not return the player it is called on.
                for (Entity entity : nukePlayer.getNearbyEntities(radius, radius, radius)) {
                    // Players are never removed. An entity is counted only when removeForLagClear
                    // reports that it actually removed it.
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
                // The warnings are logged to the console and also sent to the sender.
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
                // With no argument, or "status", the state is only printed and nothing is changed.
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
                    // Event mode is saved to the config at once, so it survives a reload or
                    // restart.
                    timeRulesEventModeEnabled = args[1].equalsIgnoreCase("eventon");
                    getConfig().set("auto-clear.time-rules.event.enabled", timeRulesEventModeEnabled);
                    saveConfig();
                    sender.sendMessage(ChatColor.GREEN + "Time-rule event mode set to " + (timeRulesEventModeEnabled ? "ON" : "OFF") + ".");
                    return true;
                }
                // Only "on" or "off" can reach this line, and the choice is saved straight to the
                // config.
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
                // This switches per-world profiles as a whole, not any single world's profile.
                if (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off")) {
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
                    // Profiles in the map are keyed by the lower-cased world name, so "World" and
                    // "world" share one profile. The config path below uses the name as typed.
                    String worldKey = worldName.toLowerCase(Locale.ROOT);
                    String action = args[3].toLowerCase(Locale.ROOT);
                    // Even a "status" query on a world with no profile creates one in memory. It
                    // is filled from the current global settings, but it reaches the config only
                    // when on or off is given.
                    WorldClearProfile profile = perWorldClearProfiles.get(worldKey);
                    if (profile == null) {
                        profile = new WorldClearProfile();
                        profile.enabled = true;
                        profile.intervalSeconds = autoClearInterval;
                        profile.clearItems = clearItems;
                        profile.clearEntities = clearEntities;
                        profile.useExcludeLists = autoClearUseExcludeLists;
                        // The exclude lists are copied, so later changes to the global lists do
                        // not leak into this profile.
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
                    String base = "auto-clear.per-world-profiles.worlds." + worldName + ".";
                    // Every field is written, so a profile created just above is stored in full
                    // and not only its enabled flag.
                    getConfig().set(base + "enabled", profile.enabled);
                    getConfig().set(base + "interval-seconds", profile.intervalSeconds);
                    getConfig().set(base + "clear-items", profile.clearItems);
                    getConfig().set(base + "clear-entities", profile.clearEntities);
                    getConfig().set(base + "use-exclude-lists", profile.useExcludeLists);
                    getConfig().set(base + "excluded-items", profile.excludedItems);
                    getConfig().set(base + "excluded-entities", profile.excludedEntities);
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
}
