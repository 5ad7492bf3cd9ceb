/*
 * Suspends the AI of configured mob types that are beyond a radius from every player in their
 * world, and restores it when a player comes near, damages them, or (if enabled) right-clicks
 * them. reload reads the config, wakes every previously tagged mob in loaded worlds, then starts a
 * periodic tick. A frozen mob carries a persistent BYTE tag under the plugin's key, so the state
 * survives chunk unloads and restarts and separates mobs this class froze from mobs unaware for
 * other reasons. shutdown and the chunk-load listener clear tags left behind.
 */
package com.zennotor.clearlag;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class VillagerThrottleManager implements Listener {

    private static final String TAG_KEY = "ai_throttled";

    private final ClearLag plugin;
    /**
     * Only the presence of this tag is tested, never its value.
     */
    private final NamespacedKey throttledKey;

    private boolean enabled;
    /**
     * Stored squared so distance checks avoid a square root: a radius of 48 becomes 2304.
     */
    private double activationRadiusSq;
    private int checkIntervalSeconds;
    private boolean skipNamed;
    private boolean skipLeashed;
    private boolean wakeOnInteract;

    private final Set<EntityType> throttledTypes = EnumSet.noneOf(EntityType.class);
    private final Set<String> excludedWorlds = new HashSet<>();

    private BukkitTask task;

    /**
     * Mobs counted as frozen at the end of the last tick; reset to 0 on reload and shutdown.
     */
    private int frozenCount;

    public VillagerThrottleManager(ClearLag plugin) {
        this.plugin = plugin;
        this.throttledKey = new NamespacedKey(plugin, TAG_KEY);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getFrozenCount() {
        return frozenCount;
    }

    public void reload() {
        // Captured before the overwrite only to log a transition from on to off.
        boolean wasEnabled = enabled;

        enabled = plugin.getConfig().getBoolean("villager-optimization.enabled", false);
        double radius = plugin.getConfig().getDouble("villager-optimization.activation-radius", 48.0);
        activationRadiusSq = radius * radius;
        // Clamped to at least one second, so a configured 0 or negative value still gives a
        // 20-tick period.
        checkIntervalSeconds = Math.max(1,
                plugin.getConfig().getInt("villager-optimization.check-interval-seconds", 5));

        skipNamed = plugin.getConfig().getBoolean("villager-optimization.skip-named", false);
        skipLeashed = plugin.getConfig().getBoolean("villager-optimization.skip-leashed", true);
        wakeOnInteract = plugin.getConfig().getBoolean("villager-optimization.wake-on-interact", true);

        excludedWorlds.clear();
        for (String world : plugin.getConfig().getStringList("villager-optimization.excluded-worlds")) {
            // Lowercased so the world check in tick is case-insensitive.
            excludedWorlds.add(world.toLowerCase(Locale.ROOT));
        }

        throttledTypes.clear();
        List<String> configured = plugin.getConfig().getStringList("villager-optimization.entities");
        // An empty list falls back to VILLAGER; unknown names below are skipped, which can leave
        // the set empty so tick matches no mob.
        if (configured.isEmpty()) {
            configured = new ArrayList<>();
            configured.add("VILLAGER");
        }
        for (String raw : configured) {
            try {
                throttledTypes.add(EntityType.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("villager-optimization.entities: unknown entity type "
                        + raw + " - ignored.");
            }
        }

        if (task != null) {
            task.cancel();
            task = null;
        }

        // Waking all tagged mobs on every reload means new radius, type or world settings start
        // from an unfrozen state rather than inheriting old freezes.
        int restored = restoreAll();
        if (restored > 0) {
            plugin.getLogger().info("Villager Optimization: restored AI on " + restored
                    + " previously throttled mob(s).");
        }
        frozenCount = 0;

        if (!enabled) {
            if (wasEnabled) plugin.getLogger().info("Villager Optimization disabled.");
            return;
        }

        // First run after 100 ticks, then every checkIntervalSeconds * 20 ticks: 5 seconds gives
        // 100 ticks.
        task = new BukkitRunnable() {
            @Override
            public void run() {
                tick();
            }
        }.runTaskTimer(plugin, 100L, checkIntervalSeconds * 20L);

        // The square root recovers the radius for the message, truncated, so 48.5 prints as 48.
        plugin.getLogger().info("Villager Optimization enabled. AI is suspended beyond "
                + (int) Math.sqrt(activationRadiusSq) + " blocks from the nearest player "
                + "(" + throttledTypes.size() + " entity type(s), every "
                + checkIntervalSeconds + "s).");
    }

    /**
     * For each mob of a configured type in a non-excluded world: near a player, a tagged mob is
     * woken; far from all players, an untagged mob is frozen and a tagged one is just counted.
     */
    private void tick() {
        int frozen = 0;
        int woken = 0;
        int stillFrozen = 0;

        for (World world : Bukkit.getWorlds()) {
            if (excludedWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) continue;

            // Only players in the same world count, so a player elsewhere never keeps a mob awake.
            List<Player> players = world.getPlayers();

            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Mob) || !throttledTypes.contains(entity.getType())) continue;
                Mob mob = (Mob) entity;

                boolean ours = isThrottledByUs(mob);

                // Tagged mobs bypass the skip test because freezing made them unaware, and the
                // isAware check would otherwise leave them frozen forever.
                if (!ours && shouldSkip(mob)) continue;

                if (isPlayerNear(mob, players)) {
                    if (ours && wake(mob)) woken++;
                } else {
                    if (!ours) {
                        if (freeze(mob)) {
                            frozen++;
                            stillFrozen++;
                        }
                    } else {
                        stillFrozen++;
                    }
                }
            }
        }

        // Counts newly frozen plus already tagged distant mobs; tagged mobs in excluded worlds are
        // not visited and not counted.
        frozenCount = stillFrozen;
        if (frozen > 0 || woken > 0) {
            plugin.debugLog("[VillagerThrottle] froze=" + frozen + ", woke=" + woken
                    + ", currently frozen=" + stillFrozen);
        }
    }

    private boolean shouldSkip(Mob mob) {
        // Freezing a mob that is already unaware and later waking it would switch on AI that
        // something else turned off.
        if (!mob.isAware()) return true; // already asleep for another reason
        if (skipNamed && mob.getCustomName() != null) return true;
        if (skipLeashed && mob.isLeashed()) return true;
        // Mobs that ride or carry another entity are never frozen.
        return !mob.getPassengers().isEmpty() || mob.getVehicle() != null;
    }

    private boolean isPlayerNear(Mob mob, List<Player> players) {
        for (Player player : players) {
            // The test is inclusive: a mob exactly at the radius counts as near.
            if (player.getLocation().distanceSquared(mob.getLocation()) <= activationRadiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets unaware, then tags; any Throwable is reported only through the debug log and returns
     * false so the mob is not counted.
     */
    private boolean freeze(Mob mob) {
        try {
            mob.setAware(false);
            mob.getPersistentDataContainer().set(throttledKey, PersistentDataType.BYTE, (byte) 1);
            return true;
        } catch (Throwable t) {
            plugin.debugLog("[VillagerThrottle] Could not freeze "
                    + mob.getType() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Clears awareness first, then the tag, and returns false on any Throwable so callers count
     * only successful wakes.
     */
    private boolean wake(Mob mob) {
        try {
            mob.setAware(true);
            mob.getPersistentDataContainer().remove(throttledKey);
            return true;
        } catch (Throwable t) {
            plugin.debugLog("[VillagerThrottle] Could not wake "
                    + mob.getType() + ": " + t.getMessage());
            return false;
        }
    }

    private boolean isThrottledByUs(Entity entity) {
        PersistentDataContainer container = entity.getPersistentDataContainer();
        return container.has(throttledKey, PersistentDataType.BYTE);
    }

    /**
     * Visits every loaded world, excluded ones included, and returns how many tagged mobs were
     * woken.
     */
    public int restoreAll() {
        int restored = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Mob && isThrottledByUs(entity) && wake((Mob) entity)) {
                    restored++;
                }
            }
        }
        return restored;
    }

    /**
     * The task is cancelled before restoring so a pending tick cannot refreeze mobs.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        int restored = restoreAll();
        if (restored > 0) {
            plugin.getLogger().info("Villager Optimization: restored AI on " + restored
                    + " mob(s) before shutdown.");
        }
        frozenCount = 0;
    }

    /**
     * Runs at the lowest priority without checking cancellation, so the mob wakes even if a later
     * handler cancels the click; the next tick refreezes it if no player is within the radius.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEntityEvent event) {
        if (!enabled || !wakeOnInteract) return;
        Entity entity = event.getRightClicked();
        if (entity instanceof Mob && isThrottledByUs(entity)) {
            wake((Mob) entity);
        }
    }

    /**
     * With the feature off, a tagged mob whose chunk was unloaded when it was switched off, or
     * when the server stopped, is woken once its chunk loads again.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        if (enabled) return;
        // Only the just-loaded chunk is scanned; tagged mobs elsewhere wait until their own chunk
        // loads.
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Mob && isThrottledByUs(entity)) {
                wake((Mob) entity);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Any damaging entity counts, so a mob attacked by another mob is woken too.
        if (!enabled) return;
        Entity entity = event.getEntity();
        if (entity instanceof Mob && isThrottledByUs(entity)) {
            wake((Mob) entity);
        }
    }
}
