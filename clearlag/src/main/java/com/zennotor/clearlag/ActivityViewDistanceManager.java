/*
 * Lowers a player's simulation distance while they are idle and puts it back once they act again.
 * Joining, moving to another block, interacting and chatting record a timestamp per player in
 * lastActivity. A repeating timer started by reload compares each online player's timestamp with
 * the timeout, sends countdown titles and sounds in the last seconds, then marks the player AFK.
 * Marking AFK stores the current distance in originalSimulationDistance and sets the configured
 * one through reflection, and the next recorded activity restores it. reload must run before any
 * of this happens, because only reload reads the config and starts the timer.
 */
package com.zennotor.clearlag;

import com.zennotor.clearlag.scheduler.PlatformScheduler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ActivityViewDistanceManager implements Listener {
    private final ClearLag plugin;
    /**
     * The repeating AFK check, which is null before the first reload and while the feature is off.
     */
    private BukkitTask task;
    private boolean enabled;
    private int checkIntervalSeconds;
    private int afkTimeoutSeconds;
    private int afkSimulationDistance;
    private int warningSeconds;
    /**
     * Starts true and turns false the first time a reflective get or set fails in setAfk. reload
     * never resets it, so after one failure only titles and sounds are used for the rest of this
     * object's life.
     */
    private boolean simDistanceSupported = true;
    
    // Feedback
    private boolean titlesEnabled;
    /**
     * These titles are already translated by LangManager in reload, and titleWarning may hold a
     * {time} placeholder that sendWarning fills in.
     */
    private String titleWarning;
    private String titleAfk;
    private String titleActive;
    
    private boolean soundsEnabled;
    /**
     * Any of these may be null, and each place that plays a sound checks for null and skips it.
     */
    private Sound soundWarning;
    private Sound soundAfk;
    private Sound soundActive;

    // Map UUID -> Last Activity Time (ms)
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    // Map UUID -> Is AFK (boolean)
    private final Map<UUID, Boolean> isAfk = new ConcurrentHashMap<>();
    // Map UUID -> Original Simulation Distance (to restore properly)
    private final Map<UUID, Integer> originalSimulationDistance = new ConcurrentHashMap<>();

    public ActivityViewDistanceManager(ClearLag plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Cancelling the old timer first stops a second reload from leaving two checks running
        // side by side.
        if (task != null) {
            task.cancel();
            task = null;
        }

        enabled = plugin.getConfig().getBoolean("player-activity-simulation.enabled", false);
        afkTimeoutSeconds = plugin.getConfig().getInt("player-activity-simulation.afk-timeout-seconds", 60);
        afkSimulationDistance = plugin.getConfig().getInt("player-activity-simulation.afk-simulation-distance", 2);
        checkIntervalSeconds = plugin.getConfig().getInt("player-activity-simulation.check-interval-seconds", 1);

        // An interval of zero or less would give runTaskTimer a period of 0 ticks, so it is raised
        // to one second, which is 20 ticks.
        if (checkIntervalSeconds < 1) checkIntervalSeconds = 1;
        
        // Load Feedback Config
        warningSeconds = plugin.getConfig().getInt("player-activity-simulation.warning-seconds", 3);
        
        titlesEnabled = plugin.getConfig().getBoolean("player-activity-simulation.titles.enabled", true);
        titleWarning = LangManager.translate(plugin.getConfig().getString("player-activity-simulation.titles.warning", "&eYou will be AFK in &c{time}&e..."));
        titleAfk = LangManager.translate(plugin.getConfig().getString("player-activity-simulation.titles.afk", "&cYou are now AFK"));
        titleActive = LangManager.translate(plugin.getConfig().getString("player-activity-simulation.titles.active", "&aWelcome back!"));
        
        soundsEnabled = plugin.getConfig().getBoolean("player-activity-simulation.sounds.enabled", true);
        soundWarning = parseSound(plugin.getConfig().getString("player-activity-simulation.sounds.warning", "UI_BUTTON_CLICK"));
        soundAfk = parseSound(plugin.getConfig().getString("player-activity-simulation.sounds.afk", "ENTITY_EXPERIENCE_ORB_PICKUP"));
        soundActive = parseSound(plugin.getConfig().getString("player-activity-simulation.sounds.active", "ENTITY_PLAYER_LEVELUP"));

        // When the feature is off, everyone online gets their distance put back and the activity
        // state is dropped, so a later enable starts from fresh timestamps.
        if (enabled) {
            startTask();
            plugin.getLogger().info("Player-Activity-Based Simulation enabled.");
        } else {
            // Restore all simulation distance
            for (Player p : Bukkit.getOnlinePlayers()) {
                restoreSimulationDistance(p);
            }
            lastActivity.clear();
            isAfk.clear();
        }
    }
    
    // Delegate to ClearLag
    private Sound parseSound(String s) {
        return plugin.parseSound(s);
    }

    /**
     * Unlike reload, this runs unconditionally. Players never marked AFK have no captured value,
     * so they are set to the server-wide distance if that lookup works.
     */
    public void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Restore all
        for (Player p : Bukkit.getOnlinePlayers()) {
            restoreSimulationDistance(p);
        }
        lastActivity.clear();
        isAfk.clear();
    }

    private void startTask() {
        // Runs every checkInterval to check for AFK
        task = new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long timeoutMillis = afkTimeoutSeconds * 1000L;

                for (Player player : Bukkit.getOnlinePlayers()) {
                    UUID uuid = player.getUniqueId();
                    // A player with no recorded time counts as active right now, and nothing is
                    // stored here. Such a player never times out until an event records a
                    // timestamp.
                    long lastActive = lastActivity.getOrDefault(uuid, now); // Init if missing
                    long activeTime = now - lastActive;

                    boolean wasAfk = isAfk.getOrDefault(uuid, false);
                    
                    if (wasAfk) {
                        // Already AFK, nothing to do (waiting for updateActivity to bring them back)
                        continue;
                    }
                    
                    // Not AFK yet. Check for warnings.
                    long secondsInactive = activeTime / 1000;
                    // Seconds are truncated, so 57.9 s idle with a 60 s timeout gives 57 and a
                    // secondsLeft of 3.
                    long secondsLeft = afkTimeoutSeconds - secondsInactive;
                    
                    // The warning window is at least one check interval wide so a warning is not skipped
                    long warnWindow = Math.max(warningSeconds, checkIntervalSeconds);
                    
                    // With a timeout of 60, a warning of 3 and an interval of 1, checks at 57, 58
                    // and 59 s idle warn with 3, 2 and 1. At 60 s secondsLeft is 0, so there is no
                    // warning and the timeout test below fires instead.
                    if (secondsLeft <= warnWindow && secondsLeft > 0) {
                        sendWarning(player, (int)secondsLeft);
                    }

                    // This compares milliseconds, not the truncated seconds. Once flagged, the
                    // player is skipped by the check above until updateActivity clears the flag,
                    // so the AFK title and distance change happen once per idle spell.
                    if (activeTime >= timeoutMillis) {
                        setAfk(player, true);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, checkIntervalSeconds * 20L);
    }
    
    private void sendWarning(Player p, int secondsLeft) {
        if (titlesEnabled) {
            String t = titleWarning.replace("{time}", String.valueOf(secondsLeft));
            // Title timings are in ticks: no fade-in, 25 shown and 5 fading out, which is 1.5 s.
            // With a one-second interval, the next warning arrives before this one has faded.
            p.sendTitle(t, "", 0, 25, 5);
        }
        if (soundsEnabled && soundWarning != null) {
            p.playSound(p.getLocation(), soundWarning, 1.0f, 1.0f);
        }
    }

    private void setAfk(Player player, boolean afk) {
        UUID uuid = player.getUniqueId();
        if (afk) {
            // The flag is set before the reflective calls, so the player stays marked AFK, and
            // skipped by the timer, even when the distance change fails.
            isAfk.put(uuid, true);
            
            // Titles & Sounds
            if (titlesEnabled) {
                player.sendTitle(titleAfk, "", 10, 70, 20);
            }
            if (soundsEnabled && soundAfk != null) {
                player.playSound(player.getLocation(), soundAfk, 1.0f, 1.0f);
            }
            
            if (!simDistanceSupported) {
                return; 
            }

            try {
                // Capture original simulation distance
                // Reflection for compatibility
                java.lang.reflect.Method getMethod = player.getClass().getMethod("getSimulationDistance");
                // The original value is stored before the set is tried. If the getter works but
                // the setter throws, a value is still there for restoreSimulationDistance.
                int currentSimDist = (int) getMethod.invoke(player);
                originalSimulationDistance.put(uuid, currentSimDist);

                // Set to AFK distance
                java.lang.reflect.Method setMethod = player.getClass().getMethod("setSimulationDistance", int.class);
                setMethod.invoke(player, afkSimulationDistance);

                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    plugin.getLogger().info("[DEBUG] Set AFK simulation distance for " + player.getName() + " to " + afkSimulationDistance);
                }
            } catch (Exception ex) {
                // Disable further attempts and inform server owner once
                simDistanceSupported = false;
                plugin.getLogger().warning("Player#setSimulationDistance is not supported on this server (likely non-Paper). AFK simulation-distance adjustment disabled; AFK titles/sounds remain active.");
            }
        } else {
            // Going active always tries a restore, even when simDistanceSupported is false,
            // because restoreSimulationDistance ignores its own failures.
            isAfk.put(uuid, false);
            // Titles & Sounds for active
            if (titlesEnabled) {
                player.sendTitle(titleActive, "", 10, 40, 10);
            }
            if (soundsEnabled && soundActive != null) {
                player.playSound(player.getLocation(), soundActive, 1.0f, 1.0f);
            }
            restoreSimulationDistance(player);
        }
    }

    /**
     * Puts back the distance captured in setAfk. When nothing was captured, it calls the static
     * getSimulationDistance on Bukkit by reflection, passing null as the target, and applies that
     * value. Failures in either branch are ignored.
     */
    private void restoreSimulationDistance(Player player) {
        UUID uuid = player.getUniqueId();
        if (originalSimulationDistance.containsKey(uuid)) {
            int original = originalSimulationDistance.get(uuid);
            try {
                java.lang.reflect.Method setMethod = player.getClass().getMethod("setSimulationDistance", int.class);
                setMethod.invoke(player, original);
                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                       plugin.getLogger().info("[DEBUG] Restored simulation distance for " + player.getName() + " to " + original);
                }
            } catch (Exception ex) {
                // Ignored
            }
            // The captured entry is removed whether or not the set above worked, so a later
            // restore falls to the server-wide branch.
            originalSimulationDistance.remove(uuid);
        } else {
             // No original captured: fall back to the server-wide simulation distance
             try {
                java.lang.reflect.Method getSimDist = Bukkit.class.getMethod("getSimulationDistance");
                int def = (int) getSimDist.invoke(null);
                java.lang.reflect.Method setMethod = player.getClass().getMethod("setSimulationDistance", int.class);
                setMethod.invoke(player, def);
             } catch (Exception ex) {}
        }
    }

    private void updateActivity(Player player) {
        // While the feature is off, events record nothing, so timestamps only build up after an
        // enabling reload.
        if (!enabled) return;

        UUID uuid = player.getUniqueId();
        // The timestamp is written before the AFK check, so a returning player starts a fresh
        // timeout at once.
        lastActivity.put(uuid, System.currentTimeMillis());

        // If they were AFK, trigger active immediately
        if (isAfk.getOrDefault(uuid, false)) {
            setAfk(player, false);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        updateActivity(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // All per-player state is dropped without restoring the distance, and a rejoining player
        // starts over from onJoin's new timestamp.
        UUID uuid = event.getPlayer().getUniqueId();
        lastActivity.remove(uuid);
        isAfk.remove(uuid);
        originalSimulationDistance.remove(uuid);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Only a change of block counts, so turning the head or moving within the same block does
        // not reset the timer.
        if (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ() 
                || event.getFrom().getBlockY() != event.getTo().getBlockY()) {
            updateActivity(event.getPlayer());
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The handler does not set ignoreCancelled, so interactions that another listener
        // cancelled still count as activity.
        updateActivity(event.getPlayer());
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // This event can fire off the main server thread, so the update, with its titles, sounds
        // and simulation distance, runs on the player's own thread.
        PlatformScheduler.executeAtEntity(event.getPlayer(), () -> updateActivity(event.getPlayer()));
    }
}
