/*
 * Serves PlaceholderAPI placeholders under the "clearlag" identifier. The constructor starts a
 * repeating main-thread task that counts dropped items, entities, mobs and loaded chunks across
 * all worlds and stores the results in atomic fields and a per-world map. onPlaceholderRequest
 * reads those cached counts, so a request never walks the worlds itself. Other placeholders read
 * plugin state and JVM memory when they are requested.
 */
package com.zennotor.clearlag;

import java.text.DecimalFormat;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ClearLagExpansion extends PlaceholderExpansion {
    private final ClearLag plugin;
    /**
     * Used only on a whole-MB value, so a used figure of 1536.0 prints as "1536".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.##");
    
    /**
     * These caches are written only by the timer task, and the request handler only reads them.
     * The atomic and concurrent types let a read see a whole value without locking.
     */
    private final AtomicInteger cachedDroppedItems = new AtomicInteger(0);
    private final AtomicInteger cachedTotalEntities = new AtomicInteger(0);
    private final AtomicInteger cachedMobsTotal = new AtomicInteger(0);
    private final AtomicInteger cachedLoadedChunks = new AtomicInteger(0);
    private final ConcurrentHashMap<String, Integer> cachedWorldEntities = new ConcurrentHashMap<>();

    public ClearLagExpansion(ClearLag plugin) {
        this.plugin = plugin;
        // The task starts here, so every new instance starts its own timer. Until its first run,
        // every count reads 0.
        startUpdateTask();
    }

    private void startUpdateTask() {
        // runTaskTimer gives a 20-tick delay and then a 40-tick period, which is about 1 s and
        // then every 2 s at 20 TPS.
        new BukkitRunnable() {
            @Override
            public void run() {
                int totalItems = 0;
                int totalEntities = 0;
                int totalMobs = 0;
                int totalChunks = 0;
                // A fresh map holds only the worlds seen on this run, so the retainAll below can
                // drop worlds that are gone.
                ConcurrentHashMap<String, Integer> currentWorldEntities = new ConcurrentHashMap<>();

                for (World world : Bukkit.getWorlds()) {
                    // If one world throws, the loop moves on to the next world. Any totals already
                    // added for the failed world stay in place, but it gets no map entry.
                    try {
                        int worldEntityCount = world.getEntities().size();
                        totalItems += world.getEntitiesByClass(Item.class).size();
                        totalEntities += worldEntityCount;
                        totalChunks += world.getLoadedChunks().length;

                        int worldMobCount = 0;
                        for (LivingEntity e : world.getLivingEntities()) {
                            // A mob is any living entity that is not a player, armor stand or item
                            // frame.
                            if (!(e instanceof Player) && !(e instanceof ArmorStand) && !(e instanceof ItemFrame)) {
                                worldMobCount++;
                            }
                        }
                        totalMobs += worldMobCount;
                        currentWorldEntities.put(world.getName(), worldEntityCount);
                    } catch (Exception ignored) {}
                }

                // The four totals are set one at a time, so a reader can briefly see some new
                // values next to old ones.
                cachedDroppedItems.set(totalItems);
                cachedTotalEntities.set(totalEntities);
                cachedMobsTotal.set(totalMobs);
                cachedLoadedChunks.set(totalChunks);
                // The new counts are put first and worlds that are gone dropped after, so a request
                // never finds the map empty in between.
                cachedWorldEntities.putAll(currentWorldEntities);
                // retainAll on the keySet view removes the map entries themselves, not just keys
                // from a copy.
                cachedWorldEntities.keySet().retainAll(currentWorldEntities.keySet());
            }
        }.runTaskTimer(plugin, 20L, 40L);
    }

    @Override
    public String getIdentifier() {
        return "clearlag";
    }

    @Override
    public String getAuthor() {
        // Uses the first author listed in the plugin description, or the fixed fallback when there
        // is no description or the author list is empty.
        return plugin.getDescription() != null && !plugin.getDescription().getAuthors().isEmpty() ? plugin.getDescription().getAuthors().get(0) : "example-author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription() != null ? plugin.getDescription().getVersion() : "1.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        if (identifier == null) {
            return null;
        }

        // Identifiers are checked in order, ignoring case. The first match wins, and anything
        // unmatched falls through to null.
        if (identifier.equalsIgnoreCase("nextclear")) {
            if (!plugin.autoClearEnabled) {
                return LangManager.get("papi.disabled");
            }
            // The countdown is in seconds, and formatTime turns it into text, for example 3725
            // becomes "1h 2m 5s".
            return formatTime(plugin.autoClearCountdown.get());
        }
        
        if (identifier.equalsIgnoreCase("nextclear_seconds")) {
            if (!plugin.autoClearEnabled) {
                return "0";
            }
            return String.valueOf(plugin.autoClearCountdown.get());
        }

        if (identifier.equalsIgnoreCase("ram")) {
            // Dividing by 1048576 turns bytes into MB, dropping any fraction. "Used" is allocated
            // heap minus free heap. For example, total 2048 and free 512 give "1536 MB / 2048 MB".
            long total = Runtime.getRuntime().totalMemory() / 1048576L;
            long free = Runtime.getRuntime().freeMemory() / 1048576L;
            double used = total - free;
            return decimalFormat.format(used) + " MB / " + total + " MB";
        }

        if (identifier.equalsIgnoreCase("entity_total")) {
            return String.valueOf(cachedTotalEntities.get());
        }

        // The prefix is matched ignoring case, but the world name is taken exactly as written and
        // looked up exactly. For example, "entity_world_world_nether" looks up "world_nether", and
        // any unknown name gives 0.
        if (identifier.toLowerCase().startsWith("entity_world_")) {
            String worldName = identifier.substring("entity_world_".length());
            return String.valueOf(cachedWorldEntities.getOrDefault(worldName, 0));
        }

        if (identifier.equalsIgnoreCase("stats")) {
            return plugin.getLastClearStats();
        }

        if (identifier.equalsIgnoreCase("lastclear_items")) {
            return String.valueOf(plugin.getLastClearItems());
        }

        if (identifier.equalsIgnoreCase("lastclear_entities")) {
            return String.valueOf(plugin.getLastClearEntities());
        }

        if (identifier.equalsIgnoreCase("lastclear_total")) {
            return String.valueOf(plugin.getLastClearTotal());
        }

        if (identifier.equalsIgnoreCase("autoclear_enabled")) {
            return plugin.autoClearEnabled ? LangManager.get("papi.active") : LangManager.get("papi.disabled");
        }

        if (identifier.equalsIgnoreCase("autoclear_interval")) {
            return String.valueOf(plugin.autoClearInterval);
        }

        if (identifier.equalsIgnoreCase("dropped_items_total")) {
            return String.valueOf(cachedDroppedItems.get());
        }

        // This is an alias of the entity_world_ lookup, reading the same cached map.
        if (identifier.toLowerCase().startsWith("entities_in_world_")) {
            String worldName = identifier.substring("entities_in_world_".length());
            return String.valueOf(cachedWorldEntities.getOrDefault(worldName, 0));
        }

        if (identifier.equalsIgnoreCase("mobs_total")) {
            return String.valueOf(cachedMobsTotal.get());
        }

        if (identifier.equalsIgnoreCase("loaded_chunks")) {
            return String.valueOf(cachedLoadedChunks.get());
        }

        if (identifier.equalsIgnoreCase("chunkunload_threshold")) {
            return String.valueOf(plugin.getAutoUnloadEntityThreshold());
        }

        if (identifier.equalsIgnoreCase("lastunload_chunks")) {
            return String.valueOf(plugin.getLastUnloadCount());
        }

        return null;
    }
    
    private String formatTime(long seconds) {
        // A negative countdown is clamped, so it shows as "0s".
        if (seconds < 0) seconds = 0;
        
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        
        StringBuilder builder = new StringBuilder();
        // Zero hours and zero minutes are left out, but seconds are always shown: 60 gives "1m 0s"
        // and 0 gives "0s".
        if (hours > 0) {
            builder.append(hours).append("h ");
        }
        if (minutes > 0) {
            builder.append(minutes).append("m ");
        }
        builder.append(secs).append("s");
        
        return builder.toString().trim();
    }
}
