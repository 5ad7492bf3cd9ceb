package com.zennotor.clearlag;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    // ================================================================
    //  CONFIG-FELDER
    // ================================================================

    // Dispenser-/Dropper-Limiter
    private boolean dispenserLimiterEnabled;
    private int dispenserMaxPerSecond;
    private int dispenserBlockDurationTicks;
    private final Map<String, AtomicInteger> dispenserActivationCounts = new ConcurrentHashMap<>();
    private final Map<String, Long> blockedDispensers = new ConcurrentHashMap<>();
    private BukkitTask dispenserResetTask;

    private NamespacedKey internalStackSizeKey;

    // ================================================================
    //  DISPENSER & DROPPER RATE LIMITER
    // ================================================================

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockDispense(BlockDispenseEvent event) {
        if (!dispenserLimiterEnabled) return;

        Block block = event.getBlock();
        Material mat = block.getType();
        if (mat != Material.DISPENSER && mat != Material.DROPPER) return;

        // Keyed by world name plus block coordinates, so each dispenser or dropper is limited on
        // its own.
        String key = block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();

        Long blockedUntil = blockedDispensers.get(key);
        // The block check comes before counting, so activations while blocked are cancelled
        // without adding to the count.
        if (blockedUntil != null && System.currentTimeMillis() < blockedUntil) {
            event.setCancelled(true);
            return;
        }

        int count = dispenserActivationCounts
                .computeIfAbsent(key, k -> new AtomicInteger(0)).incrementAndGet();

        // With a max of 8, the ninth activation within one reset window is cancelled and starts
        // the block.
        if (count > dispenserMaxPerSecond) {
            event.setCancelled(true);

            long blockUntilMs = System.currentTimeMillis()
                    + ((long) dispenserBlockDurationTicks * 50L);
            blockedDispensers.put(key, blockUntilMs);
            // Dropping the counter means counting restarts from zero once the block expires.
            dispenserActivationCounts.remove(key);

            debugLog("Dispenser/Dropper blocked at [" + block.getX() + "," + block.getY() + "," + block.getZ()
                    + "] in '" + block.getWorld().getName() + "' [activations=" + count + ", max=" + dispenserMaxPerSecond + "/s].");
        }
    }

    private void startDispenserResetTask() {
        // Runs every 20 ticks (about one second). Clearing all counters here is what makes the
        // limit per second.
        dispenserResetTask = new BukkitRunnable() {
            @Override
            public void run() {
                dispenserActivationCounts.clear();
                long now = System.currentTimeMillis();
                // Blocks are kept across resets and removed only after their end time has passed.
                blockedDispensers.entrySet().removeIf(e -> now >= e.getValue());
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    // ================================================================
    //  AUFRÄUMEN BEIM DEAKTIVIEREN
    // ================================================================

    private void restoreItemStacksOnDisable() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof Item item)) continue;
                // A stored size in either the metadata or the persistent data marks the item.
                if (item.hasMetadata("clearlag_stack_size") || (internalStackSizeKey != null && item.getPersistentDataContainer().has(internalStackSizeKey, PersistentDataType.INTEGER))) {
                    int actualSize = getItemStackSize(item);
                    // Items without a positive stored size are left unchanged.
                    if (actualSize <= 0) continue;
                    ItemStack stack = item.getItemStack();
                    stack.setAmount(actualSize);
                    item.setItemStack(stack);
                    item.removeMetadata("clearlag_stack_size", this);
                    item.removeScoreboardTag("clearlag_internal_stack");
                    if (internalStackSizeKey != null) item.getPersistentDataContainer().remove(internalStackSizeKey);
                    item.setCustomName(null);
                    item.setCustomNameVisible(false);
                }
            }
        }
    }

}
