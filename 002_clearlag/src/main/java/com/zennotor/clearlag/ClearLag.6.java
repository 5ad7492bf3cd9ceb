package com.zennotor.clearlag;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class ClearLag extends JavaPlugin implements CommandExecutor, Listener, TabCompleter {

    private boolean autoClearUseExcludeLists;
    private List<String> excludedEntities;

    private List<String> excludedItems;

    private boolean mobMigrationExcludeNamed;
    private boolean mobMigrationExcludeBred;
    private boolean mobMigrationExcludeTagged;

    private boolean autoClearExcludeNamed;
    private boolean autoClearExcludeBred;
    private boolean autoClearExcludeTagged;
    private boolean killMobsExcludeNamed;
    private boolean killMobsExcludeBred;
    private boolean killMobsExcludeTagged;

    private boolean aiOptimizationExcludeNamed;
    private boolean aiOptimizationExcludeBred;
    private boolean aiOptimizationExcludeTagged;

    private List<String> autoClearBypassBred;
    private List<String> killMobsBypassBred;

    private int maxStackSize;

    private boolean antiPhysicsAbuseEnabled;
    private Set<Material> physicsBlockList = new HashSet<>();
    private String physicsAction;

    private final AtomicInteger fallingBlockCounter = new AtomicInteger(0);
    private volatile boolean physicsLimited = false;

    private boolean itemMergeEnabled;
    private int itemMergeDelay;
    private double itemMergeRadius;
    private boolean itemSmartStackingEnabled;
    private boolean itemMaxStackLimitEnabled;
    private int itemMaxStackLimit;
    private String itemMergeNameFormat;
    private boolean itemMergeNameVisible;

    // Hook / integration settings
    private HookManager hookManager;
    private boolean hookLmExcludeFromKill;
    private boolean hookLmExcludeFromAI;
    private boolean hookExcludeNexoOraxenFromClear;
    private boolean hookExcludeItemsAdderFromClear;

    private NamespacedKey internalStackSizeKey;


    /**
     * Prints one line per metric for the summarized window. An empty summary stops after the
     * header and the no-data line.
     */
    private void renderMetricsHistory(CommandSender sender, String windowArg, MetricsHistoryManager.Summary s) {
        sender.sendMessage(LangManager.get("commands.history.header", "{window}", windowArg));
        if (s.isEmpty()) {
            sender.sendMessage(LangManager.get("commands.history.no-data"));
            return;
        }
        DecimalFormat df = new DecimalFormat("#.##");
        SimpleDateFormat timeFmt = new SimpleDateFormat("dd.MM. HH:mm");
        sender.sendMessage(LangManager.get("commands.history.samples",
                "{samples}", String.valueOf(s.samples),
                "{from}", timeFmt.format(new Date(s.fromMillis)),
                "{to}", timeFmt.format(new Date(s.toMillis))));

        sender.sendMessage(LangManager.get("commands.history.tps",
                "{avg}", df.format(s.avgTps), "{min}", df.format(s.minTps)));
        sender.sendMessage(LangManager.get("commands.history.trend",
                "{sparkline}", buildTpsSparkline(s.tpsBuckets)));

        sender.sendMessage(LangManager.get("commands.history.mspt",
                "{avg}", df.format(s.avgMspt), "{max}", df.format(s.maxMspt)));
        // A negative CPU average and a zero-or-negative CPU maximum both print as N/A, so a 0
        // average still prints as a number.
        sender.sendMessage(LangManager.get("commands.history.cpu",
                "{avg}", s.avgCpu < 0 ? "N/A" : df.format(s.avgCpu),
                "{max}", s.maxCpu <= 0 ? "N/A" : df.format(s.maxCpu)));
        sender.sendMessage(LangManager.get("commands.history.ram",
                "{avg}", df.format(s.avgRamUsedMb), "{max}", df.format(s.maxRamUsedMb)));

        sender.sendMessage(LangManager.get("commands.history.entities",
                "{avg}", df.format(s.avgEntities), "{max}", String.valueOf(s.maxEntities),
                "{items_avg}", df.format(s.avgItems), "{items_max}", String.valueOf(s.maxItems)));
        sender.sendMessage(LangManager.get("commands.history.chunks",
                "{avg}", df.format(s.avgChunks), "{max}", String.valueOf(s.maxChunks)));
        sender.sendMessage(LangManager.get("commands.history.players",
                "{avg}", df.format(s.avgPlayers), "{max}", String.valueOf(s.maxPlayers)));

        // The worst-bucket line appears only when a bucket time above zero was recorded.
        if (s.worstBucketMillis > 0) {
            sender.sendMessage(LangManager.get("commands.history.worst",
                    "{time}", timeFmt.format(new Date(s.worstBucketMillis)),
                    "{tps}", df.format(s.worstBucketTps)));
        }
    }

    /**
     * Maps each TPS bucket to one of eight bar glyphs scaled against 20 TPS, coloured by health.
     * Null or empty input gives an empty string.
     */
    private String buildTpsSparkline(List<Double> buckets) {
        if (buckets == null || buckets.isEmpty()) return "";
        char[] ramp = {'▁','▂','▃','▄','▅','▆','▇','█'};
        StringBuilder sb = new StringBuilder();
        for (Double v : buckets) {
            // Null or NaN buckets become a grey dot, so gaps stay visible without breaking the
            // scale.
            if (v == null || Double.isNaN(v)) { sb.append(ChatColor.DARK_GRAY).append('·'); continue; }
            // Clamps to 0..1 before indexing, so TPS above 20 or below 0 cannot overrun the ramp.
            // For example, 15 TPS gives 0.75 * 7 = 5.25, which rounds to index 5 ('▆'), and 20 TPS
            // gives index 7 ('█').
            double clamped = Math.max(0, Math.min(1, v / 20.0));
            int idx = (int) Math.round(clamped * (ramp.length - 1));
            // The colour uses the raw value, so 18 and up is green, 15 up to 18 is yellow, and
            // anything lower is red.
            ChatColor col = v >= 18.0 ? ChatColor.GREEN : v >= 15.0 ? ChatColor.YELLOW : ChatColor.RED;
            sb.append(col).append(ramp[idx]);
        }
        // Resets the colour so text after the sparkline does not inherit the last bar's colour.
        sb.append(ChatColor.RESET);
        return sb.toString();
    }

    private boolean isItemExcluded(Item item) {
        return isItemExcluded(item, excludedItems);
    }

    /**
     * True means keep the item. Custom items from the enabled hooks are always kept, and a missing
     * stack or type counts as not excluded.
     */
    private boolean isItemExcluded(Item item, List<String> itemList) {
        if (item.getItemStack() == null || item.getItemStack().getType() == null) {
            return false;
        }
        if (hookExcludeNexoOraxenFromClear && hookManager != null
                && hookManager.isNexoOrOraxenCustomItem(item.getItemStack())) {
            return true;
        }
        if (hookExcludeItemsAdderFromClear && hookManager != null
                && hookManager.isItemsAdderCustomItem(item.getItemStack())) {
            return true;
        }
        return itemList.contains(item.getItemStack().getType().name());
    }

    private boolean shouldClearAutoItem(Item item) {
        return shouldClearAutoItem(item, excludedItems, autoClearUseExcludeLists);
    }

    /**
     * True means remove the item. Hook custom items and missing stacks are never removed. In
     * exclude-list mode the list names kept types, otherwise it names the only types removed.
     */
    private boolean shouldClearAutoItem(Item item, List<String> itemList, boolean useExcludeListMode) {
        if (item.getItemStack() == null || item.getItemStack().getType() == null) {
            return false;
        }
        if (hookExcludeNexoOraxenFromClear && hookManager != null
                && hookManager.isNexoOrOraxenCustomItem(item.getItemStack())) {
            return false;
        }
        if (hookExcludeItemsAdderFromClear && hookManager != null
                && hookManager.isItemsAdderCustomItem(item.getItemStack())) {
            return false;
        }
        boolean listed = itemList.contains(item.getItemStack().getType().name());
        return useExcludeListMode ? !listed : listed;
    }

    private boolean isEntityExcluded(Entity entity) {
        return isEntityExcluded(entity, excludedEntities);
    }

    /**
     * Copper golems, hook-protected entities, armor stands and item frames are always excluded,
     * whatever the list contains.
     */
    private boolean isEntityExcluded(Entity entity, List<String> entityList) {
        if (entity.getType().name().equalsIgnoreCase("COPPER_GOLEM")) {
            return true;
        }
        if (isEntityProtectedByHooks(entity, "clear")) {
            return true;
        }
        if (entity instanceof ArmorStand || entity instanceof ItemFrame) {
            return true;
        }
        return entityList.contains(entity.getType().name());
    }

    private boolean shouldClearAutoEntity(Entity entity) {
        return shouldClearAutoEntity(entity, excludedEntities, autoClearUseExcludeLists);
    }

    /**
     * Mirror of isEntityExcluded with the opposite meaning. The fixed protections return false
     * before the list is consulted, so list mode cannot make them clearable.
     */
    private boolean shouldClearAutoEntity(Entity entity, List<String> entityList, boolean useExcludeListMode) {
        if (entity.getType().name().equalsIgnoreCase("COPPER_GOLEM")) {
            return false;
        }
        if (isEntityProtectedByHooks(entity, "clear")) {
            return false;
        }
        if (entity instanceof ArmorStand || entity instanceof ItemFrame) {
            return false;
        }
        boolean listed = entityList.contains(entity.getType().name());
        return useExcludeListMode ? !listed : listed;
    }

    /**
     * Any failure reading the flag is treated as not persistent.
     */
    private boolean isVanillaPersistent(LivingEntity mob) {
        try {
            return !mob.getRemoveWhenFarAway();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isExcludedMob(LivingEntity mob, String category) {
        return excludedMobReason(mob, category) != null;
    }

    /**
     * Returns the first matching reason or null. The checks run in order: named, then bred, then
     * tagged. An unknown category always yields null, so the mob counts as not excluded.
     */
    private String excludedMobReason(LivingEntity mob, String category) {
        switch (category) {
            case "auto-clear":
                if (autoClearExcludeNamed && mob.getCustomName() != null) return "named";
                if (autoClearExcludeBred && mob instanceof Breedable) {
                    // Bred types in the bypass list, and spawner-spawned bred mobs, return null at
                    // once and are therefore not protected.
                    if (autoClearBypassBred.contains(mob.getType().name())) return null;
                    if (isSpawnerSpawned(mob)) return null;
                    return "bred";
                }
                if (autoClearExcludeTagged && mob.getScoreboardTags().contains("clearlag_exclude")) return "tagged";
                break;
            case "kill-mobs":
                if (killMobsExcludeNamed && mob.getCustomName() != null) return "named";
                if (killMobsExcludeBred && mob instanceof Breedable) {
                    if (killMobsBypassBred.contains(mob.getType().name())) return null;
                    if (isSpawnerSpawned(mob)) return null;
                    return "bred";
                }
                if (killMobsExcludeTagged && mob.getScoreboardTags().contains("clearlag_exclude")) return "tagged";
                break;
            case "ai-optimization":
                if (aiOptimizationExcludeNamed && mob.getCustomName() != null) return "named";
                if (aiOptimizationExcludeBred && mob instanceof Breedable) return "bred";
                if (aiOptimizationExcludeTagged && mob.getScoreboardTags().contains("clearlag_exclude")) return "tagged";
                if (hookLmExcludeFromAI && hookManager != null && hookManager.isLevelledMob(mob)) return "levelledmobs";
                if (isEntityProtectedByHooks(mob, "ai")) return "hook";
                break;
            case "mob-spawn-limiter":
                if (mobMigrationExcludeNamed && mob.getCustomName() != null) return "named";
                if (mobMigrationExcludeBred && mob instanceof Breedable) return "bred";
                if (mobMigrationExcludeTagged && mob.getScoreboardTags().contains("clearlag_exclude")) return "tagged";
                break;
        }
        return null;
    }

    /**
     * Counts removed entities, with stacked mobs counted by their full stack size. Any mobType
     * other than "all", "evil" or "good" removes nothing.
     */
    public int killMobs(String mobType) {
        int killedCount = 0;

        for (World world : Bukkit.getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                if (entity.getType() == EntityType.PLAYER || entity instanceof ArmorStand || entity instanceof ItemFrame || entity.getType().name().equalsIgnoreCase("COPPER_GOLEM")) {
                    continue;
                }
                // Internal stacks are removed before the named, bred, tagged and hook checks run.
                // Those protections therefore do not apply to them.
                int internalStackSize = getInternalStackSize(entity);
                if (internalStackSize > 1) {
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount += internalStackSize;
                    }
                    continue;
                }
                if (isExcludedMob(entity, "kill-mobs") || isEntityProtectedByHooks(entity, "kill")) {
                    continue;
                }
                // Externally stacked mobs count by the stack size read before removal, and only if
                // removal succeeds.
                if (hookManager != null && hookManager.isExternallyStacked(entity)) {
                    int stackSize = hookManager.getExternalStackSize(entity);
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount += stackSize;
                    }
                    continue;
                }
                if (hookLmExcludeFromKill && hookManager != null && hookManager.isLevelledMob(entity)) {
                    continue;
                }
                // Any type not listed in isHostile counts as "good".
                boolean isHostile = isHostile(entity.getType());
                if (mobType.equals("all")) {
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount++;
                    }
                } else if (mobType.equals("evil") && isHostile) {
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount++;
                    }
                } else if (mobType.equals("good") && !isHostile) {
                    if (removeForLagClear(entity, "kill-mobs")) {
                        killedCount++;
                    }
                }
            }
        }

        return killedCount;
    }

    private boolean isHostile(EntityType type) {
        switch (type) {
            case ZOMBIE:
            case SKELETON:
            case CREEPER:
            case SPIDER:
            case ENDERMAN:
            case WITCH:
            case BLAZE:
            case GHAST:
            case MAGMA_CUBE:
            case SLIME:
            case WITHER_SKELETON:
            case ZOMBIFIED_PIGLIN:
            case HUSK:
            case STRAY:
            case DROWNED:
            case PHANTOM:
            case PILLAGER:
            case RAVAGER:
            case VINDICATOR:
            case EVOKER:
            case SHULKER:
            case GUARDIAN:
            case ELDER_GUARDIAN:
            case ENDER_DRAGON:
            case WITHER:
            case PIGLIN_BRUTE:
            case HOGLIN:
            case ZOGLIN:
                return true;
            default:
                return false;
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        // Items flagged as death drops are never merged on spawn.
        if (!itemMergeEnabled || event.getEntity().hasMetadata("clearlag_death_drop_time")) return;
        final Item newItem = event.getEntity();
        // The delay is in ticks. The item is checked again when the task runs, because it may have
        // been picked up or merged in the meantime.
        if (itemMergeDelay <= 0) {
            mergeNearbyItems(newItem);
        } else {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (newItem.isValid()) {
                        mergeNearbyItems(newItem);
                    }
                }
            }.runTaskLater(this, itemMergeDelay);
        }
    }

    /**
     * Pulls similar nearby items into baseItem until the effective cap is reached. Merged targets
     * are removed, and after the first partial fill the method stops.
     */
    private void mergeNearbyItems(Item baseItem) {
        if (baseItem == null || !baseItem.isValid()) return;
        if (isPluginDisplayItem(baseItem)) return;
        ItemStack baseStack = baseItem.getItemStack();
        if (baseStack == null) return;
        int baseAmount = getItemStackSize(baseItem);
        int maxStackSize = baseStack.getMaxStackSize();
        int effectiveMaxStackSize = maxStackSize;
        // With the limit enabled, the configured cap replaces the vanilla maximum. It can exceed
        // that maximum, in which case the overflow is stored by setItemStackState.
        if (itemMaxStackLimitEnabled) effectiveMaxStackSize = itemMaxStackLimit;

        if (baseAmount >= effectiveMaxStackSize) return;

        Collection<Entity> nearbyEntities = baseItem.getNearbyEntities(itemMergeRadius, itemMergeRadius, itemMergeRadius);

        for (Entity entity : nearbyEntities) {
            if (!(entity instanceof Item targetItem)) continue;
            if (!targetItem.isValid() || targetItem.equals(baseItem)) continue;
            if (targetItem.hasMetadata("clearlag_death_drop_time") || isPluginDisplayItem(targetItem)) continue;
            ItemStack targetStack = targetItem.getItemStack();
            if (targetStack == null || !baseStack.isSimilar(targetStack)) continue;
            int targetAmount = getItemStackSize(targetItem);
            // Smart stacking without a cap merges any amount. Otherwise the whole target must fit,
            // for example 40 + 20 <= 64.
            boolean canMergeCompletely = (itemSmartStackingEnabled && !itemMaxStackLimitEnabled) || (baseAmount + targetAmount <= effectiveMaxStackSize);
            if (canMergeCompletely) {
                int newBaseAmount = baseAmount + targetAmount;
                setItemStackState(baseItem, newBaseAmount);
                removeForLagClear(targetItem, "item-merge-optimization");
                debugLog("Merged " + targetAmount + " of " + baseStack.getType().name() + " into existing item stack. Total count: " + newBaseAmount);
                baseAmount = newBaseAmount;
                if (!itemSmartStackingEnabled && baseAmount >= effectiveMaxStackSize) return;
            } else {
                // Partial fill example: a cap of 64, a base of 50 and a target of 30 leave the
                // base at 64 and the target at 16. No further items are checked after this.
                int amountToMove = effectiveMaxStackSize - baseAmount;
                if (amountToMove > 0) {
                    int newBaseAmount = effectiveMaxStackSize;
                    int newTargetAmount = targetAmount - amountToMove;
                    setItemStackState(baseItem, newBaseAmount);
                    setItemStackState(targetItem, newTargetAmount);
                    debugLog("Filled stack of " + baseStack.getType().name() + " (Max: " + effectiveMaxStackSize + "). Remainder: " + newTargetAmount);
                }
                return;
            }
        }
    }

    /**
     * For example, OAK_LOG becomes "Oak Log".
     */
    private String getFormattedMaterialName(Material material) {
        String name = material.name().replace("_", " ").toLowerCase();
        StringBuilder capitalized = new StringBuilder();
        for (String word : name.split(" ")) {
            if (!word.isEmpty()) {
                capitalized.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1))
                        .append(" ");
            }
        }
        return capitalized.toString().trim();
    }

    private String formatItemStackName(Material type, int count) {
        String materialName = getFormattedMaterialName(type);
        return ChatColor.translateAlternateColorCodes('&', itemMergeNameFormat
                .replace("{type}", materialName)
                .replace("{count}", String.valueOf(count)));
    }

    /**
     * Metadata is read first, then the persistent container, which outlives metadata across
     * restarts, then the real amount. The stored counts are floored at 1, and a missing stack
     * gives 0.
     */
    private int getItemStackSize(Item item) {
        if (item == null) return 0;
        if (item.hasMetadata("clearlag_stack_size")) {
            return Math.max(1, ((MetadataValue) item.getMetadata("clearlag_stack_size").get(0)).asInt());
        }
        if (internalStackSizeKey != null) {
            Integer pValue = item.getPersistentDataContainer().get(internalStackSizeKey, PersistentDataType.INTEGER);
            if (pValue != null) {
                return Math.max(1, pValue);
            }
        }
        ItemStack stack = item.getItemStack();
        return stack != null ? stack.getAmount() : 0;
    }

    /**
     * Counts within the vanilla maximum become a plain amount and any overflow state is cleared.
     * Larger counts, such as 200 with a maximum of 64, become one physical item whose name shows
     * 200.
     */
    private void setItemStackState(Item item, int stackSize) {
        if (item == null) return;
        ItemStack stack = item.getItemStack();
        if (stack == null) return;
        int maxStackSize = stack.getMaxStackSize();
        if (stackSize <= maxStackSize) {
            clearItemStackState(item);
            stack.setAmount(stackSize);
            item.setItemStack(stack);
        } else {
            // Oversized stacks keep one physical item and store the real count in metadata and PDC
            item.setMetadata("clearlag_stack_size", new FixedMetadataValue(this, stackSize));
            item.addScoreboardTag("clearlag_internal_stack");
            if (internalStackSizeKey != null) {
                item.getPersistentDataContainer().set(internalStackSizeKey, PersistentDataType.INTEGER, stackSize);
            }
            stack.setAmount(1);
            item.setItemStack(stack);
            item.setCustomName(formatItemStackName(stack.getType(), stackSize));
            item.setCustomNameVisible(itemMergeNameVisible);
        }
    }

    private void clearItemStackState(Item item) {
        if (item == null) return;
        item.removeMetadata("clearlag_stack_size", this);
        item.removeScoreboardTag("clearlag_internal_stack");
        if (internalStackSizeKey != null) {
            item.getPersistentDataContainer().remove(internalStackSizeKey);
        }
        item.setCustomName(null);
        item.setCustomNameVisible(false);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        // The cast below holds because only FALLING_BLOCK spawns get past this check.
        if (!antiPhysicsAbuseEnabled || event.getEntityType() != EntityType.FALLING_BLOCK) return;
        FallingBlock fallingBlock = (FallingBlock) event.getEntity();
        Material type = fallingBlock.getBlockData().getMaterial();
        if (!physicsBlockList.contains(type)) return;
        // While limited, CONVERT_TO_ITEMS swaps the block for a single dropped item and LIMIT
        // drops it entirely. Any other action lets the block fall without being counted.
        if (physicsLimited) {
            if (physicsAction.equalsIgnoreCase("CONVERT_TO_ITEMS")) {
                event.setCancelled(true);
                Location loc = event.getLocation();
                loc.getWorld().dropItemNaturally(loc, new ItemStack(type, 1));
            } else if (physicsAction.equalsIgnoreCase("LIMIT")) {
                event.setCancelled(true);
            }
        } else {
            // The counter grows only while not limited.
            fallingBlockCounter.incrementAndGet();
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity mob = event.getEntity();
        int stackSize = getInternalStackSize(mob);

        // Only mobs with an internal stack above 1 are handled. Single mobs die normally.
        if (stackSize <= 1) return;

        if (stackSize > 1) {
            final int newSize = stackSize - 1;
            final Location loc = mob.getLocation();
            final EntityType type = mob.getType();
            final boolean isBaby = (mob instanceof Ageable) && !((Ageable) mob).isAdult();

            // Respawn the rest of the stack one tick later
            new BukkitRunnable() {
                @Override
                public void run() {
                    // If the chunk has unloaded by then, the rest of the stack is not respawned.
                    if (!loc.getChunk().isLoaded()) return;
                    LivingEntity newMob = (LivingEntity) loc.getWorld().spawnEntity(loc, type);
                    // Baby state is copied so the respawned stack matches the mob that died.
                    if (newMob instanceof Ageable && isBaby) {
                        ((Ageable) newMob).setBaby();
                    }
                    // The new mob carries one fewer than before, for example 5 becomes 4.
                    ClearLag.this.setInternalStackState(newMob, newSize);
                }
            }.runTaskLater(ClearLag.this, 1L);
        }
    }

}
