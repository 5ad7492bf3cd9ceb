package com.zennotor.clearlag;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Combines nearby experience orbs into one.
 *
 * <h2>Counted orbs</h2>
 * <p>An orb's total value is its experience multiplied by its {@code count}.
 * Before absorbing, the base orb is collapsed into a single unit holding its
 * whole total, and the totals of absorbed orbs are added to its experience.</p>
 *
 * <h2>API availability</h2>
 * <p>The count is read through the public API when present, otherwise through
 * reflection on the server's entity handle. When neither is possible the
 * feature stays off rather than risking XP loss.</p>
 */
public class XpOrbMergeManager implements Listener {

    private static final String SUBSYSTEM = "xp-orb-merge";

    private final ClearLag plugin;

    private boolean enabled;
    private double radius;
    private int delayTicks;
    private int maxValue;
    private int sweepIntervalSeconds;
    private Set<String> excludedWorlds;

    private BukkitTask sweepTask;

    // --- counted-orb access, resolved lazily --------------------------------

    private boolean countResolved;
    private boolean countSupported;
    private Method apiGetCount;
    private Method apiSetCount;
    private Method handleGetter;
    private Field handleCountField;
    private boolean unsupportedLogged;

    public XpOrbMergeManager(ClearLag plugin) {
        this.plugin = plugin;
    }

    /**
     * (Re)loads settings; safe to call repeatedly.
     */
    public void reload() {
        // Cancels the previous sweep first, so repeated reloads never stack timers.
        shutdown();

        String base = "optimizations.xp-orb-merge.";
        enabled = plugin.getConfig().getBoolean(base + "enabled", false);
        // The radius is clamped to at least half a block.
        radius = Math.max(0.5D, plugin.getConfig().getDouble(base + "merge-radius", 4.0D));
        delayTicks = Math.max(0, plugin.getConfig().getInt(base + "check-delay-ticks", 2));
        int configuredMax = plugin.getConfig().getInt(base + "max-value-per-orb", 0);
        // A cap of zero or less means no cap.
        maxValue = configuredMax <= 0 ? Integer.MAX_VALUE : configuredMax;
        // This value is not clamped. Zero or less skips the sweep, leaving merging to spawn events
        // only. The default of 15 seconds runs every 300 ticks.
        sweepIntervalSeconds = plugin.getConfig().getInt(base + "sweep-interval-seconds", 15);
        excludedWorlds = plugin.getConfig().getStringList(base + "excluded-worlds").stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());

        if (!enabled) {
            return;
        }

        // The probe result is cached after the first call, so later reloads reuse it.
        if (!resolveCountAccess()) {
            enabled = false;
            // The warning is printed once per manager, even across repeated reloads.
            if (!unsupportedLogged) {
                unsupportedLogged = true;
                plugin.getLogger().warning("XP Orb Merge is enabled, but this server does not expose "
                        + "the experience orb count (needs Paper 1.20.5 or newer). Merging without it "
                        + "would lose XP, so the feature stays off.");
            }
            return;
        }

        if (sweepIntervalSeconds > 0) {
            this.sweepTask = new BukkitRunnable() {
                @Override
                public void run() {
                    sweep();
                }
            }.runTaskTimer(plugin, 100L, sweepIntervalSeconds * 20L);
        }

        plugin.getLogger().info("XP Orb Merge enabled (radius " + radius + " blocks).");
    }

    /** Stops the sweep task. */
    public void shutdown() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    // -------------------------------------------------------------------------
    // Merging
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOrbSpawn(EntitySpawnEvent event) {
        if (!enabled || !(event.getEntity() instanceof ExperienceOrb)) {
            return;
        }
        ExperienceOrb orb = (ExperienceOrb) event.getEntity();
        if (isExcludedWorld(orb.getWorld())) {
            return;
        }

        // With a delay, the orb may have been picked up or merged before the task runs.
        // mergeAround's validity check covers that case.
        if (delayTicks <= 0) {
            mergeAround(orb);
        } else {
            new BukkitRunnable() {
                @Override
                public void run() {
                    mergeAround(orb);
                }
            }.runTaskLater(plugin, delayTicks);
        }
    }

    /**
     * Absorbs every other valid orb within {@link #radius} into {@code base}.
     *
     * @return how many orbs were absorbed
     */
    int mergeAround(ExperienceOrb base) {
        if (base == null || !base.isValid()) {
            return 0;
        }

        long baseTotal = totalValue(base);
        // An orb already at or above the cap is left untouched. An unreadable count gives -1 and
        // is skipped here.
        if (baseTotal <= 0L || baseTotal >= maxValue) {
            return 0;
        }

        // Collapse the base into a single unit holding its whole total, so
        // absorbed amounts can simply be added to its experience.
        if (!setTotalValue(base, (int) baseTotal)) {
            return 0;
        }

        int absorbed = 0;
        for (Entity nearby : base.getNearbyEntities(radius, radius, radius)) {
            if (!(nearby instanceof ExperienceOrb) || !nearby.isValid()) {
                continue;
            }
            ExperienceOrb other = (ExperienceOrb) nearby;
            long otherTotal = totalValue(other);
            // Each candidate is checked against the running total. With a cap of 100 and a base of
            // 60, an orb worth 50 is skipped but a later one worth 30 is still absorbed, giving
            // 90.
            if (otherTotal <= 0L || baseTotal + otherTotal > maxValue) {
                continue;
            }
            // A value is only added when the other orb was actually removed, so no XP is counted
            // twice or lost.
            if (plugin.removeForLagClear(other, SUBSYSTEM)) {
                baseTotal += otherTotal;
                absorbed++;
            }
        }

        if (absorbed > 0) {
            // Experience is written once after the loop. The total never exceeds maxValue, so it
            // fits in an int.
            base.setExperience((int) Math.min(Integer.MAX_VALUE, baseTotal));
        }
        return absorbed;
    }

    /**
     * Merges every orb in every (non-excluded) world.
     *
     * @return how many orbs were absorbed
     */
    public int sweep() {
        if (!enabled) {
            return 0;
        }
        int absorbed = 0;
        for (World world : Bukkit.getWorlds()) {
            if (isExcludedWorld(world)) {
                continue;
            }
            // Copy first, since mergeAround removes entities.
            List<ExperienceOrb> orbs = new ArrayList<>(world.getEntitiesByClass(ExperienceOrb.class));
            // Orbs absorbed earlier are still in the copy; mergeAround skips them because they are
            // no longer valid.
            for (ExperienceOrb orb : orbs) {
                absorbed += mergeAround(orb);
            }
        }
        if (absorbed > 0) {
            plugin.debugLog("[XpOrbMerge] Sweep merged " + absorbed + " orb(s).");
        }
        return absorbed;
    }

    private boolean isExcludedWorld(World world) {
        return excludedWorlds != null && excludedWorlds.contains(
                world.getName().toLowerCase(Locale.ROOT));
    }

    // -------------------------------------------------------------------------
    // Counted-orb access
    // -------------------------------------------------------------------------

    /**
     * Total experience an orb represents, or {@code -1} when the count cannot
     * be read or is not positive.
     */
    private long totalValue(ExperienceOrb orb) {
        int count = readCount(orb);
        // A non-positive count is treated the same as an unreadable one.
        if (count <= 0) {
            return -1L;
        }
        // The multiplication is done in long so a large experience times count cannot overflow
        // int.
        return (long) orb.getExperience() * (long) count;
    }

    /** Converts the orb back into a single unit holding {@code value} experience. */
    private boolean setTotalValue(ExperienceOrb orb, int value) {
        // The count is written before the experience. If the count write fails, the orb keeps its
        // old value.
        if (!writeCount(orb, 1)) {
            return false;
        }
        orb.setExperience(value);
        return true;
    }

    private boolean resolveCountAccess() {
        if (countResolved) {
            return countSupported;
        }
        countResolved = true;
        // Public API on ExperienceOrb, where the server has it.
        try {
            // Looked up reflectively, so this class still loads on servers whose ExperienceOrb
            // lacks these methods.
            apiGetCount = ExperienceOrb.class.getMethod("getCount");
            apiSetCount = ExperienceOrb.class.getMethod("setCount", int.class);
            countSupported = true;
            return true;
        } catch (NoSuchMethodException ignored) {
            apiGetCount = null;
            apiSetCount = null;
        }
        // Fallback: the count field on the server's entity handle.
        try {
            // The CraftBukkit package is taken from the running server class, so a versioned
            // package name is followed.
            Class<?> craftOrb = Class.forName(Bukkit.getServer().getClass().getPackage().getName()
                    + ".entity.CraftExperienceOrb");
            handleGetter = craftOrb.getMethod("getHandle");
            Class<?> nmsOrb = handleGetter.getReturnType();
            // Searched on the type returned by getHandle, walking up its superclasses.
            Field field = findIntField(nmsOrb, "count");
            if (field != null) {
                field.setAccessible(true);
                handleCountField = field;
                countSupported = true;
                return true;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Handled by the support check below.
        }
        countSupported = false;
        return false;
    }

    private static Field findIntField(Class<?> type, String name) {
        for (Class<?> current = type; current != null && current != Object.class;
                current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                // A field named count that is not an int does not end the search; superclasses are
                // still checked.
                if (field.getType() != int.class) {
                    continue;
                }
                return field;
            } catch (NoSuchFieldException ignored) {
                // Keep walking up the hierarchy.
            }
        }
        return null;
    }

    /** @return the count, or {@code -1} when it cannot be read */
    private int readCount(ExperienceOrb orb) {
        try {
            if (apiGetCount != null) {
                // The public API always takes precedence over the handle field.
                return (int) apiGetCount.invoke(orb);
            }
            if (handleCountField == null) {
                return -1;
            }
            return handleCountField.getInt(handleGetter.invoke(orb));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any invocation or cast failure reads as -1, which callers treat as "do not merge".
            return -1;
        }
    }

    private boolean writeCount(ExperienceOrb orb, int count) {
        try {
            if (apiSetCount != null) {
                apiSetCount.invoke(orb, count);
                return true;
            }
            if (handleCountField == null) {
                return false;
            }
            handleCountField.setInt(handleGetter.invoke(orb), count);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }
}
