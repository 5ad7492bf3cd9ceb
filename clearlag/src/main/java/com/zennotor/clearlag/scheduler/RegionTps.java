package com.zennotor.clearlag.scheduler;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Reads per-region TPS through a server method {@code getRegionTPS(Location)} where the server provides one, with a
 * fallback to the plain global TPS.
 *
 * <p>The method is resolved via reflection once, so this class also works on servers that lack it.
 * {@link #worst()} uses slots 2..4 of the returned array.</p>
 */
public final class RegionTps {

    /** How long a computed {@link #worst()} value stays valid, in milliseconds. */
    private static final long CACHE_MILLIS = 1_000L;

    /**
     * Resolved once, including a failed lookup; both fields are only touched inside the
     * synchronized method().
     */
    private static Method getRegionTps;
    private static boolean lookedUp;

    /**
     * Written without a lock; concurrent callers may both recompute before either stores its
     * result.
     */
    private static volatile double[] cached;
    private static volatile long cachedAt;

    private RegionTps() {
    }

    // --- Reflection -----------------------------------------------------------------------------------------------

    private static synchronized Method method() {
        if (!lookedUp) {
            lookedUp = true;
            try {
                // getMethod only finds public methods, including inherited ones, on the server's
                // runtime class.
                getRegionTps = Bukkit.getServer().getClass().getMethod("getRegionTPS", Location.class);
            } catch (NoSuchMethodException e) {
                getRegionTps = null; // not available: fall back from now on
            }
        }
        return getRegionTps;
    }

    // --- API ------------------------------------------------------------------------------------------------------

    /**
     * The raw {@code getRegionTPS(Location)} result for the region owning the given location.
     *
     * <p>Any failure of the reflective call returns {@code null}.</p>
     *
     * @param location the location whose region to query
     * @return the TPS array, or {@code null} if unavailable
     */
    public static double[] of(Location location) {
        Method m = method();

        if (m == null || location == null || location.getWorld() == null) {
            return null;
        }

        try {
            Object result = m.invoke(Bukkit.getServer(), location);
            // A result that is not a double[] is treated as unavailable.
            return result instanceof double[] ? (double[]) result : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The worst region TPS across the regions players stand in, as a 3-element array taken from slots 2..4 of the
     * region result, cached for a second.
     *
     * <p>If no player region is readable, the regions of the world spawns are used; if none of those is readable
     * either, the global TPS is returned.</p>
     *
     * @return the worst region TPS, or the global TPS when no region is readable
     */
    public static double[] worst() {
        double[] c = cached;
        long now = System.currentTimeMillis();
        // Within 1000 ms the same array instance is returned, so a caller modifying it changes
        // what others read.
        if (c != null && now - cachedAt < CACHE_MILLIS) {
            return c;
        }

        double[] worst = null;

        for (Player player : Bukkit.getOnlinePlayers()) {
            worst = merge(worst, of(player.getLocation()));
        }

        // Spawn locations are only tried when no player yielded a readable region.
        if (worst == null) { // nobody online, or not a single readable region - try the world spawns
            for (World world : Bukkit.getWorlds()) {
                worst = merge(worst, of(world.getSpawnLocation()));
            }
        }

        if (worst == null) {
            worst = Bukkit.getTPS(); // still nothing: use the global TPS
        }

        cached = worst;
        cachedAt = now;
        return worst;
    }

    private static double[] merge(double[] worst, double[] region) {
        // Slot 4 is read below, so arrays shorter than 5 are ignored.
        if (region == null || region.length < 5) {
            return worst;
        }
        // A fresh array, so the in-place minimum below never writes into a region's own result.
        double[] shaped = new double[]{region[2], region[3], region[4]};
        if (worst == null) {
            return shaped;
        }
        for (int i = 0; i < 3; i++) {
            // Slot-wise minimum, so slots can come from different regions: {19.5, 20, 18} and {20,
            // 17, 19.8} give {19.5, 17, 18}.
            worst[i] = Math.min(worst[i], shaped[i]);
        }
        return worst;
    }

    /**
     * The worst value in slot 0 across the regions players are standing in, or the first value of {@link #worst()}
     * when no player region is readable.
     *
     * @return the worst recent region TPS
     */
    public static double worstRecent() {
        // Double.MAX_VALUE marks that no player region was readable.
        double worst = Double.MAX_VALUE;
        for (Player player : Bukkit.getOnlinePlayers()) {
            double[] r = of(player.getLocation());
            // Only one slot is needed here, unlike merge(), which needs five.
            if (r != null && r.length > 0) {
                worst = Math.min(worst, r[0]);
            }
        }
        if (worst == Double.MAX_VALUE) {
            double[] w = worst(); // no readable player region: fall back to worst()
            // This value is slot 2 of a region result, or the first entry of the global TPS.
            return w[0];
        }
        return worst;
    }

}
