package com.zennotor.clearlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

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

    private boolean mobSpawnLimitEnabled;
    private int hostileMobLimitPer4Chunks;
    private int passiveMobLimitPer4Chunks;
    private boolean hideAllCommands;

    private int fastClockThreshold;
    private int fastClockBlockDuration;
    private boolean fastClockNotifyPlayers;
    /**
     * Concurrent maps let the timer iterate, clear and removeIf without a
     * ConcurrentModificationException if entries are added meanwhile.
     */
    private final Map<Chunk, AtomicInteger> chunkRedstoneActivations = new ConcurrentHashMap<>();
    /**
     * The value is the epoch-millisecond time at which the block on that chunk ends.
     */
    private final Map<Chunk, Long> blockedRedstoneChunks = new ConcurrentHashMap<>();
    private BukkitTask fastClockCheckTask;
    private String bossBarPermission;

    private boolean vehicleLimiterEnabled;
    private int minecartChunkLimit;
    private int minecartGlobalLimit;
    private int boatChunkLimit;
    private int boatGlobalLimit;
    private List<String> vehicleLimiterExcludedWorlds;

    /**
     * Each array holds {hostile, passive}. A negative entry keeps the default limit for that
     * class.
     */
    private Map<String, int[]> perWorldSpawnLimits = new HashMap<>();
    private boolean perTypeMobCapsEnabled;
    private Map<EntityType, Integer> perTypeMobCaps = new HashMap<>();

    private final Set<CreatureSpawnEvent.SpawnReason> spawnLimiterExemptReasons =
            EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);

    private WorldGuardManager worldGuardManager;

    private NamespacedKey spawnReasonKey;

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

                // The toggle entries are hidden only when hideAllCommands is enabled.
                if (hideAllCommands) {
                    if (!sender.hasPermission("clearlag.togglemessages") && !sender.hasPermission("clearlag.all") && !sender.isOp())
                        subCommands.remove("togglemessages");
                    if (!sender.hasPermission("clearlag.togglesound") && !sender.hasPermission("clearlag.all") && !sender.isOp())
                        subCommands.remove("togglesound");
                    if (!sender.hasPermission("clearlag.togglemessage") && !sender.hasPermission("clearlag.all") && !sender.isOp())
                        subCommands.remove("togglemessage");
                }

                // Ops and holders of clearlag.all see everything. These entries are hidden from
                // others whether or not hideAllCommands is set.
                if (!sender.hasPermission("clearlag.all") && !sender.isOp()) {
                    if (!sender.hasPermission(bossBarPermission)) subCommands.remove("bossbar");
                    if (!sender.hasPermission("clearlag.snapshot")) subCommands.remove("snapshot");
                    if (!sender.hasPermission("clearlag.validate")) subCommands.remove("validate");
                    if (!sender.hasPermission("clearlag.timerules")) subCommands.remove("timerules");
                    if (!sender.hasPermission("clearlag.worldprofiles")) subCommands.remove("worldprofiles");
                    if (!sender.hasPermission("clearlag.history")) subCommands.remove("history");
                }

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
            // Suggests the sender's current chunk coordinates. Console senders get no suggestion.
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
     * Negative input is clamped to 0. Hours and minutes are left out when zero, but seconds always
     * show: 3725 gives "1h 2m 5s" and 3600 gives "1h 0s".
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
     * Uses fixed 365-day years and 30-day months. For example, 90061 s becomes 1 day, 1 hour, 1
     * minute and 1 second. Zero and negative input return the seconds unit with 0.
     */
    private String formatExtendedTime(long totalSeconds) {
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
     * Zero parts are skipped and parts are space-separated. The singular form is used only for
     * exactly 1.
     */
    private void appendTimePart(StringBuilder builder, long value, String singular, String plural) {
        if (value <= 0) return;
        if (builder.length() > 0) builder.append(' ');
        builder.append(value).append(' ').append(value == 1 ? singular : plural);
    }

    /**
     * Bukkit metadata lives only in memory. The persistent container copy, written when the key is
     * set, is saved with the entity.
     */
    private void storeSpawnReason(LivingEntity entity, CreatureSpawnEvent.SpawnReason reason) {
        if (entity == null || reason == null) {
            return;
        }
        String reasonName = reason.name();
        entity.setMetadata("clearlag_spawn_reason", new FixedMetadataValue(this, reasonName));
        if (spawnReasonKey != null) {
            entity.getPersistentDataContainer().set(spawnReasonKey, PersistentDataType.STRING, reasonName);
        }
    }

    /**
     * Checks the in-memory tag first, then falls back to the persistent one, so entities loaded
     * from disk are still recognised. Both comparisons ignore case.
     */
    private boolean isSpawnerSpawned(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        if (entity.hasMetadata("clearlag_spawn_reason")) {
            String reason = entity.getMetadata("clearlag_spawn_reason").get(0).asString();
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


    private void startFastClockCheckTask() {
        fastClockCheckTask = new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // The 1000L keeps the multiplication in long arithmetic so large durations cannot
                // overflow int. For example, 30 s becomes 30000 ms.
                long blockDurationMillis = fastClockBlockDuration * 1000L;
                // Expired blocks are dropped before detection. A chunk that is still clocking gets
                // a fresh expiry below instead of keeping its old one.
                blockedRedstoneChunks.entrySet().removeIf(blockedEntry -> blockedEntry.getValue() <= now);
                for (Map.Entry<Chunk, AtomicInteger> entry : chunkRedstoneActivations.entrySet()) {
                    Chunk chunk = entry.getKey();
                    int activations = entry.getValue().get();

                    // Counts are cleared on every run, so the threshold is activations per 20-tick
                    // window. The check is strict: with a threshold of 50, 51 activations in one
                    // window block the chunk.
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
     * Warns permitted players in the loaded chunks of the 3x3 area around the clocking chunk.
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
     * Runs at NORMAL priority and never for spawns already cancelled, so LOWEST handlers have had
     * their chance first.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {

        LivingEntity entity = event.getEntity();
        // Players are never tagged or limited.
        if (entity instanceof Player) return;


        // The reason is stored before any limiter check. Every uncancelled non-player spawn is
        // tagged, even when limiting is off, the reason is exempt, or the spawn is cancelled
        // below.
        storeSpawnReason(entity, event.getSpawnReason());


        if (!mobSpawnLimitEnabled) return;


        // Exempt reasons skip all limits but were still tagged above.
        if (spawnLimiterExemptReasons.contains(event.getSpawnReason())) return;

        World world = entity.getWorld();
        String worldName = world.getName();

        int hostileLimit = hostileMobLimitPer4Chunks;
        int passiveLimit = passiveMobLimitPer4Chunks;


        // Limits resolve in order: config default, then the per-world override, then the
        // WorldGuard region. The later source wins whenever its value is non-negative.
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

        // A negative resolved limit turns the area check off for this class. The per-type cap is
        // skipped too, because of this return.
        if (limit < 0) return;

        Chunk entityChunk = entity.getLocation().getChunk();


        // Counts living non-player entities of the same hostility class as the new mob, over the
        // 3x3 chunks centred on its chunk. Unloaded neighbours contribute nothing.
        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cx = entityChunk.getX() + dx;
                int cz = entityChunk.getZ() + dz;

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

        // The comparison is >=, so a limit of 0 blocks every spawn of that class, and a limit of
        // 10 blocks once 10 are already present.
        if (count >= limit) {
            event.setCancelled(true);
            debugLog("Mob spawn limit reached (" + (hostile ? "hostile" : "passive") + ") in world '" + worldName + "' [count=" + count + ", limit=" + limit + "].");
            return;
        }


        // The per-type cap is checked only after the area limit has passed. It counts every loaded
        // entity of that exact type across all worlds.
        if (perTypeMobCapsEnabled && !perTypeMobCaps.isEmpty()) {
            EntityType entityType = entity.getType();
            Integer typeLimit = perTypeMobCaps.get(entityType);

            // A type with no entry or a negative cap is not limited.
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
     * LOWEST priority makes this run before other plugins' handlers, so they see the cancellation.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onVehicleCreate(VehicleCreateEvent event) {
        if (!vehicleLimiterEnabled) return;

        Vehicle vehicle = event.getVehicle();
        World world = vehicle.getWorld();


        // Matched by exact world name through List.equals, so the match is case-sensitive.
        if (vehicleLimiterExcludedWorlds.contains(world.getName())) return;

        boolean isMinecart = vehicle instanceof Minecart;
        boolean isBoat = vehicle instanceof Boat;

        // Vehicles other than minecarts and boats are never limited here.
        if (!isMinecart && !isBoat) return;

        Chunk chunk = vehicle.getLocation().getChunk();

        if (isMinecart) {

            // The chunk limit is checked first. Blocking there returns early, so the whole-world
            // count is skipped. A negative limit disables either check.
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
                // The "global" count covers only the vehicle's own world.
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

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntitySpawnLimit(EntitySpawnEvent event) {
        // This handler has no ignoreCancelled, so spawns already cancelled are skipped by hand.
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

    @EventHandler(priority = EventPriority.LOWEST)
    public void onHangingPlaceLimit(HangingPlaceEvent event) {
        if (event.isCancelled()) return;

        Hanging entity = event.getEntity();
        Player player = event.getPlayer();

        if (entity instanceof ItemFrame) {
            if (!itemFrameLimitEnabled) return;
            // The bypass exists only on this player placement path. onEntitySpawnLimit has no
            // player and applies no bypass.
            if (player != null && player.hasPermission("clearlag.bypass.limit")) return;

            if (checkLimitReached(entity, ItemFrame.class, itemFrameChunkLimit, itemFrameGlobalLimit)) {
                event.setCancelled(true);
                if (player != null) {
                    player.sendMessage(LangManager.get("item-frame-limit-reached"));
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBlockPlaceLimit(BlockPlaceEvent event) {
        if (!tileEntityLimitEnabled) return;

        Player player = event.getPlayer();

        if (player != null && player.hasPermission("clearlag.bypass.limit")) {
            return;
        }

        Block block = event.getBlock();
        Material type = block.getType();

        // Only blocks whose type is listed are limited, and only listed types are counted.
        if (!tileEntityLimitTypes.contains(type)) return;

        Chunk chunk = block.getChunk();

        long countInChunk = Arrays.stream(chunk.getTileEntities())
                .filter(te -> tileEntityLimitTypes.contains(te.getBlock().getType()))
                .count();

        // The cheap per-chunk check runs first and returns. The global scan below is then done
        // only when the chunk still has room.
        if (countInChunk >= tileEntityChunkLimit) {
            event.setCancelled(true);
            if (player != null) {
                player.sendMessage(ChatColor.RED + LangManager.get("tile-entity-limit-reached", "&cTile Entity Limit für diesen Chunk erreicht!"));
            }
            return;
        }

        // Walks every loaded chunk in every world on each placement of a listed block. Tile
        // entities in unloaded chunks are not counted.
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
}
