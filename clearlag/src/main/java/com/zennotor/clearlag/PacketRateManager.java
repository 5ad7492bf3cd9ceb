/*
 * Limits how fast each player may send common gameplay packets, using ProtocolLib to see them as
 * they arrive. loadConfig stores the settings and, when the feature is enabled and ProtocolLib is
 * present, registers a receive listener that hands each packet to handlePacket. handlePacket
 * counts packets per player in windows of about one second; when a window closes, checkLimit
 * records a violation if the count exceeded the limit, then warns, blocks the player for a while
 * (their watched packets are cancelled) or kicks them. Counters and block deadlines sit in
 * concurrent maps because packet events come from network threads, and shutdown and clearData
 * remove them.
 */
package com.zennotor.clearlag;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.zennotor.clearlag.scheduler.PlatformScheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PacketRateManager {

    private final JavaPlugin plugin;

    private ProtocolManager protocolManager;

    private boolean enabled;
    private int maxPacketsPerSecond;
    private int kickThreshold;
    private boolean notifyAdmins;
    private boolean notifyPlayer;
    private int blockDurationSeconds;

    /**
     * An entry is created on a player's first counted packet and stays until a kick, clearData or
     * shutdown removes it.
     */
    private final Map<UUID, PlayerPacketData> playerData = new ConcurrentHashMap<>();

    // Player UUID -> time (millis) at which the block ends
    private final Map<UUID, Long> blockedPlayers = new ConcurrentHashMap<>();


    public PacketRateManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false only when the feature is enabled but ProtocolLib is missing; disabling calls
     * shutdown, which unregisters the listener and clears all player state.
     */
    public boolean loadConfig(boolean enabled, int maxPacketsPerSecond, int kickThreshold,
                              boolean notifyAdmins, boolean notifyPlayer, int blockDurationSeconds) {
        this.enabled = enabled;
        this.maxPacketsPerSecond = maxPacketsPerSecond;
        this.kickThreshold = kickThreshold;
        this.notifyAdmins = notifyAdmins;
        this.notifyPlayer = notifyPlayer;
        this.blockDurationSeconds = blockDurationSeconds;

        if (!enabled) {
            shutdown();
            return true;
        }

        if (!isProtocolLibAvailable()) {
            plugin.getLogger().warning("[PacketRateManager] ProtocolLib is not installed! Packet Rate Limiting has been DISABLED.");
            plugin.getLogger().warning("[PacketRateManager] Please install ProtocolLib from https://www.spigotmc.org/resources/protocollib.1997/ to use this feature.");
            this.enabled = false;
            return false;
        }

        registerListeners();
        plugin.getLogger().info("[PacketRateManager] Packet Rate Limiting enabled (max " + maxPacketsPerSecond
                + " pps, kick after " + kickThreshold + " violations).");
        return true;
    }

    /**
     * Both the class and the loaded plugin must be present; a missing class is caught so the rest
     * of the plugin keeps working without this feature.
     */
    private boolean isProtocolLibAvailable() {
        try {
            Class.forName("com.comphenix.protocol.ProtocolLibrary");
            return plugin.getServer().getPluginManager().getPlugin("ProtocolLib") != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void registerListeners() {
        // Removing this plugin's listeners first means a repeated loadConfig does not leave two
        // listeners counting every packet twice.
        if (protocolManager != null) {
            protocolManager.removePacketListeners(plugin);
        }

        protocolManager = ProtocolLibrary.getProtocolManager();
        protocolManager.addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL,
                PacketType.Play.Client.POSITION,
                PacketType.Play.Client.POSITION_LOOK,
                PacketType.Play.Client.LOOK,
                PacketType.Play.Client.ARM_ANIMATION,
                PacketType.Play.Client.BLOCK_DIG,
                PacketType.Play.Client.BLOCK_PLACE,
                PacketType.Play.Client.USE_ENTITY,
                PacketType.Play.Client.USE_ITEM,
                PacketType.Play.Client.WINDOW_CLICK,
                PacketType.Play.Client.ENTITY_ACTION,
                PacketType.Play.Client.HELD_ITEM_SLOT,
                PacketType.Play.Client.VEHICLE_MOVE,
                PacketType.Play.Client.STEER_VEHICLE,
                PacketType.Play.Client.ABILITIES,
                PacketType.Play.Client.SETTINGS,
                PacketType.Play.Client.TAB_COMPLETE,
                PacketType.Play.Client.CHAT,
                PacketType.Play.Client.KEEP_ALIVE
        ) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                handlePacket(event);
            }
        });
    }


    private void handlePacket(PacketEvent event) {
        Player player = event.getPlayer();

        if (player == null) return;

        // Checked before the block, so players with the bypass permission are never cancelled or
        // counted.
        if (player.hasPermission("clearlag.packetlimit.bypass")) {
            return;
        }

        UUID uuid = player.getUniqueId();

        // Packets from a blocked player are dropped and not counted toward the window.
        if (isBlocked(uuid)) {
            event.setCancelled(true);
            return;
        }

        PlayerPacketData data = playerData.computeIfAbsent(uuid, k -> new PlayerPacketData());

        long now = System.currentTimeMillis();
        data.packetCount++;

        // Evaluate the count once the current one-second window has elapsed
        if (now - data.lastReset > 1_000) {
            checkLimit(player, data);
            data.reset(now);
        }
    }

    /**
     * The block still holds at the exact unblock millisecond because of the strict comparison;
     * expired entries are removed here on the next lookup.
     */
    private boolean isBlocked(UUID uuid) {
        Long unblockTime = blockedPlayers.get(uuid);
        if (unblockTime == null) return false;

        if (System.currentTimeMillis() > unblockTime) {
            blockedPlayers.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * reset keeps violations, so they add up across windows for as long as the entry exists. With
     * kickThreshold 5: violations 1 and 2 only warn, 3 and 4 warn and block, and 5 kicks; with
     * kickThreshold 3 or less the block step never runs and the threshold kicks directly.
     */
    private void checkLimit(Player player, PlayerPacketData data) {
        if (data.packetCount <= maxPacketsPerSecond) return;

        data.violations++;
        UUID uuid = player.getUniqueId();

        if (notifyAdmins) {
            String adminMsg = LangManager.get("packet-limiter.admin-warn",
                    "{player}", player.getName(),
                    "{packets}", String.valueOf(data.packetCount),
                    "{max}", String.valueOf(maxPacketsPerSecond),
                    "{violations}", String.valueOf(data.violations));
            plugin.getServer().getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("clearlag.admin"))
                    .forEach(p -> p.sendMessage(adminMsg));
        }

        if (notifyPlayer) {
            player.sendMessage(LangManager.get("packet-limiter.player-warn"));
        }

        if (data.violations >= 3 && data.violations < kickThreshold) {
            // A new block replaces any earlier deadline; a 30-second duration sets it 30,000 ms
            // ahead.
            long unblockAt = System.currentTimeMillis() + (blockDurationSeconds * 1000L);
            blockedPlayers.put(uuid, unblockAt);
            player.sendMessage(LangManager.get("packet-limiter.player-block",
                    "{time}", String.valueOf(blockDurationSeconds)));
            plugin.getLogger().warning("[PacketRateManager] Player " + player.getName()
                    + " blocked for " + blockDurationSeconds + "s due to packet spam ("
                    + data.packetCount + " pps)");
        }

        if (data.violations >= kickThreshold) {
            // The packet arrives on the network thread; the kick runs on the player's own thread.
            PlatformScheduler.executeAtEntity(player, () -> player.kickPlayer(LangManager.get("packet-limiter.player-kick")));
            // Dropping the entries means a player who comes back starts with no violations and no
            // block.
            playerData.remove(uuid);
            blockedPlayers.remove(uuid);
            plugin.getLogger().warning("[PacketRateManager] Player " + player.getName()
                    + " was KICKED for packet spam (" + data.packetCount + " pps, "
                    + data.violations + " violations)");

            if (notifyAdmins) {
                String kickMsg = LangManager.get("packet-limiter.admin-kick",
                        "{player}", player.getName());
                plugin.getServer().getOnlinePlayers().stream()
                        .filter(p -> p.hasPermission("clearlag.admin"))
                        .forEach(p -> p.sendMessage(kickMsg));
            }
        }
    }


    /**
     * Also called from loadConfig when the feature is turned off.
     */
    public void shutdown() {
        if (protocolManager != null) {
            protocolManager.removePacketListeners(plugin);
            protocolManager = null;
        }
        playerData.clear();
        blockedPlayers.clear();
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Counts every player with a counter entry, whether or not they ever went over the limit.
     */
    public int getActivePlayerCount() {
        return playerData.size();
    }

    /**
     * The next packet from this player starts a fresh window with zero violations.
     */
    public void clearData(UUID uuid) {
        playerData.remove(uuid);
        blockedPlayers.remove(uuid);
    }


    /**
     * The fields are volatile so a value written on one network thread is visible on others.
     */
    private static class PlayerPacketData {
        volatile int packetCount = 0;
        volatile int violations = 0;
        /**
         * The first window starts when the entry is created, which is the player's first counted
         * packet.
         */
        volatile long lastReset = System.currentTimeMillis();

        void reset(long now) {
            this.packetCount = 0;
            this.lastReset = now;
        }
    }
}
