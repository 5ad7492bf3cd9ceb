/*
 * Records periodic server health samples into a local SQLite table and answers summaries over a
 * recent time window. reload reads the metrics-history settings, opens the database, then starts
 * three timers: a main-thread sampler that pushes one row array per run onto a concurrent queue,
 * an asynchronous flusher that drains that queue in one transaction, and an asynchronous pruner
 * that deletes rows older than the retention period. flush, prune and summarize synchronize on the
 * manager because they share the one connection. shutdown cancels the timers and writes any queued
 * samples before closing, and reload calls it first so old timers never keep running beside new
 * ones.
 */
package com.zennotor.clearlag;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class MetricsHistoryManager {

    /**
     * Loaded by name in openDatabase, so a missing driver shows up as ClassNotFoundException and
     * switches the feature off instead of breaking class loading.
     */
    private static final String DRIVER = "org.sqlite.JDBC";

    private final ClearLag plugin;

    private boolean enabled;
    private int sampleIntervalSeconds;
    private int retentionDays;
    private String databaseFileName;

    /**
     * The one connection used by flush, prune, summarize and countSamples; it is null when the
     * feature is off or opening failed, which isEnabled and each of those methods check.
     */
    private Connection connection;
    private BukkitTask sampleTask;
    private BukkitTask flushTask;
    private BukkitTask pruneTask;
    // Samples collected on the main thread, written to the database asynchronously
    private final ConcurrentLinkedQueue<double[]> pending = new ConcurrentLinkedQueue<>();
    /**
     * Keeps the missing-driver warning to one message per manager, even across repeated reloads.
     */
    private boolean driverMissingLogged;

    public MetricsHistoryManager(ClearLag plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return enabled && connection != null;
    }

    /**
     * Settings are clamped: an interval below 5 becomes 5 and retention below 1 becomes 1, so a
     * configured interval of 2 gives a timer period of 5 * 20 = 100 ticks. If the database cannot
     * be opened, enabled is cleared and no timers start.
     */
    public void reload() {
        shutdown();
        String base = "metrics-history.";
        enabled = plugin.getConfig().getBoolean(base + "enabled", false);
        sampleIntervalSeconds = Math.max(5, plugin.getConfig().getInt(base + "sample-interval-seconds", 30));
        retentionDays = Math.max(1, plugin.getConfig().getInt(base + "retention-days", 14));
        databaseFileName = plugin.getConfig().getString(base + "database-file", "metrics.db");

        if (!enabled) return;
        if (!openDatabase()) {
            enabled = false;
            return;
        }

        // Sampling stays on the main thread because it walks worlds and entities; the first run
        // comes after 200 ticks, 10 seconds at 20 TPS.
        sampleTask = new BukkitRunnable() {
            @Override
            public void run() {
                collectSample();
            }
        }.runTaskTimer(plugin, 200L, sampleIntervalSeconds * 20L);

        // Same period as the sampler but starting 20 ticks later, so each pass usually finds the
        // sample just queued; it runs off the main thread so database writes do not hold up ticks.
        flushTask = new BukkitRunnable() {
            @Override
            public void run() {
                flush();
            }
        }.runTaskTimerAsynchronously(plugin, 220L, sampleIntervalSeconds * 20L);

        // First prune after 600 ticks, then every 72000 ticks, which is one hour at 20 TPS.
        pruneTask = new BukkitRunnable() {
            @Override
            public void run() {
                prune();
            }
        }.runTaskTimerAsynchronously(plugin, 600L, 72000L);

        plugin.getLogger().info("Metrics History enabled (sample every " + sampleIntervalSeconds
                + "s, kept for " + retentionDays + " day(s), file: " + databaseFileName + ").");
    }

    /**
     * Returns false with connection left null on either failure; reload then clears enabled.
     */
    private boolean openDatabase() {
        try {
            Class.forName(DRIVER);
        } catch (ClassNotFoundException ex) {
            if (!driverMissingLogged) {
                driverMissingLogged = true;
                plugin.getLogger().warning("Metrics History is enabled but the SQLite driver ("
                        + DRIVER + ") is not available. The server downloads it via the plugin.yml"
                        + " 'libraries' block - check that it could reach the Maven repository on"
                        + " startup. Feature disabled.");
            }
            return false;
        }
        try {
            File file = new File(plugin.getDataFolder(), databaseFileName);
            // mkdirs covers a configured name with a subfolder, such as data/metrics.db.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // ts is the primary key in milliseconds, so two samples in the same millisecond
                // would share a key; flush uses INSERT OR REPLACE, so the later row wins instead
                // of the batch failing.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS metrics ("
                        + "ts INTEGER PRIMARY KEY,"
                        + "tps REAL, mspt REAL, cpu REAL,"
                        + "ram_used REAL, ram_total REAL,"
                        + "entities INTEGER, items INTEGER, chunks INTEGER, players INTEGER)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_metrics_ts ON metrics(ts)");
                // WAL journaling with NORMAL sync needs fewer disk syncs per commit than SQLite's
                // default rollback journal with FULL sync.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
            }
            return true;
        } catch (SQLException ex) {
            plugin.getLogger().warning("Metrics History could not open its database: " + ex.getMessage());
            // A connection that opened but failed during table setup is closed here so the field
            // never holds a half-initialised connection.
            if (connection != null) {
                try { connection.close(); } catch (SQLException ignored) {
                }
            }
            connection = null;
            return false;
        }
    }

    /**
     * Players are left out of the entity count, and items are a subset of that count. The array
     * order built below is the column order that flush reads by index 0 to 9.
     */
    private void collectSample() {
        int entities = 0;
        int items = 0;
        int chunks = 0;
        for (World world : Bukkit.getWorlds()) {
            chunks += world.getLoadedChunks().length;
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Player) continue;
                entities++;
                if (entity instanceof Item) items++;
            }
        }

        double tps = plugin.getCurrentTps();
        // MSPT is derived from TPS rather than measured: 20 TPS or more gives 50; 12.5 TPS gives
        // 1000 / 12.5 = 80; 0.5 TPS gives 2000, capped at 1000; zero or negative TPS gives 1000.
        double mspt = tps >= 20.0 ? 50.0 : (tps > 0.0 ? Math.min(1000.0, 1000.0 / tps) : 1000.0);

        Runtime runtime = Runtime.getRuntime();
        // Dividing by 1048576 turns bytes into MiB; used memory is the currently allocated heap
        // minus its free part, not a share of the maximum heap.
        double ramTotal = runtime.totalMemory() / 1048576.0;
        double ramUsed = ramTotal - (runtime.freeMemory() / 1048576.0);

        // Every value goes in as a double so one array type carries the whole row; a millisecond
        // timestamp fits exactly in a double's 53-bit mantissa, and flush casts the counts back to
        // int.
        pending.add(new double[]{
                System.currentTimeMillis(),
                tps,
                mspt,
                plugin.getCachedCpuLoad(),
                ramUsed,
                ramTotal,
                entities,
                items,
                chunks,
                Bukkit.getOnlinePlayers().size()
        });
    }

    /**
     * The queue is drained completely into one batch and written in a single transaction. If the
     * write fails, the transaction is rolled back and the drained samples are not put back on the
     * queue.
     */
    private synchronized void flush() {
        if (connection == null || pending.isEmpty()) return;
        List<double[]> batch = new ArrayList<>();
        double[] row;
        while ((row = pending.poll()) != null) batch.add(row);
        if (batch.isEmpty()) return;

        String sql = "INSERT OR REPLACE INTO metrics "
                + "(ts, tps, mspt, cpu, ram_used, ram_total, entities, items, chunks, players) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?)";
        try {
            // Autocommit is switched off so the batch commits as one unit, and it is switched back
            // on after commit or rollback because prune and countSamples rely on autocommit on
            // this same connection.
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (double[] s : batch) {
                    ps.setLong(1, (long) s[0]);
                    ps.setDouble(2, s[1]);
                    ps.setDouble(3, s[2]);
                    ps.setDouble(4, s[3]);
                    ps.setDouble(5, s[4]);
                    ps.setDouble(6, s[5]);
                    ps.setInt(7, (int) s[6]);
                    ps.setInt(8, (int) s[7]);
                    ps.setInt(9, (int) s[8]);
                    ps.setInt(10, (int) s[9]);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException ex) {
            plugin.getLogger().warning("Metrics History could not write " + batch.size()
                    + " sample(s): " + ex.getMessage());
            try {
                connection.rollback();
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    // Synchronized like flush, so the delete never runs inside the flush's transaction.
    private synchronized void prune() {
        if (connection == null) return;
        // The long literal keeps the product from overflowing int; 14 days subtracts 14 * 86400000
        // = 1,209,600,000 ms from now.
        long cutoff = System.currentTimeMillis() - retentionDays * 86400000L;
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM metrics WHERE ts < ?")) {
            ps.setLong(1, cutoff);
            int removed = ps.executeUpdate();
            if (removed > 0) {
                plugin.debugLog("[MetricsHistory] Pruned " + removed + " sample(s) older than "
                        + retentionDays + " day(s).");
            }
        } catch (SQLException ex) {
            plugin.getLogger().warning("Metrics History could not prune old samples: " + ex.getMessage());
        }
    }

    /**
     * Builds averages, maxima and per-bucket average TPS from rows newer than now minus
     * windowMillis, with buckets below 1 treated as 1. With no connection or no rows, the result
     * has samples 0 and minTps 0. Synchronized like flush, which shares the connection.
     */
    public synchronized Summary summarize(long windowMillis, int buckets) {
        Summary s = new Summary();
        s.toMillis = System.currentTimeMillis();
        s.fromMillis = s.toMillis - windowMillis;
        // Starting at MAX_VALUE lets the first row's TPS replace it through Math.min; it is reset
        // to 0 when there are no rows.
        s.minTps = Double.MAX_VALUE;
        if (connection == null) {
            s.minTps = 0;
            return s;
        }

        String sql = "SELECT ts, tps, mspt, cpu, ram_used, entities, items, chunks, players "
                + "FROM metrics WHERE ts >= ? ORDER BY ts ASC";
        double sumTps = 0, sumMspt = 0, sumCpu = 0, sumRam = 0;
        double sumEntities = 0, sumItems = 0, sumChunks = 0, sumPlayers = 0;
        int cpuSamples = 0;
        // With a 24-hour window of 86,400,000 ms and 48 buckets, each bucket is 1,800,000 ms (30
        // minutes), and a row 5,000,000 ms after fromMillis lands in bucket 2.
        long bucketSize = Math.max(1L, windowMillis / Math.max(1, buckets));
        double[] bucketSum = new double[Math.max(1, buckets)];
        int[] bucketCount = new int[Math.max(1, buckets)];

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, s.fromMillis);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long ts = rs.getLong("ts");
                    double tps = rs.getDouble("tps");
                    double mspt = rs.getDouble("mspt");
                    double cpu = rs.getDouble("cpu");
                    double ram = rs.getDouble("ram_used");
                    int entities = rs.getInt("entities");
                    int items = rs.getInt("items");
                    int chunks = rs.getInt("chunks");
                    int players = rs.getInt("players");

                    s.samples++;
                    sumTps += tps;
                    sumMspt += mspt;
                    sumRam += ram;
                    sumEntities += entities;
                    sumItems += items;
                    sumChunks += chunks;
                    sumPlayers += players;
                    // Negative CPU values mean the load was unavailable
                    if (cpu >= 0) {
                        sumCpu += cpu;
                        cpuSamples++;
                        s.maxCpu = Math.max(s.maxCpu, cpu);
                    }
                    s.minTps = Math.min(s.minTps, tps);
                    s.maxMspt = Math.max(s.maxMspt, mspt);
                    s.maxRamUsedMb = Math.max(s.maxRamUsedMb, ram);
                    s.maxEntities = Math.max(s.maxEntities, entities);
                    s.maxItems = Math.max(s.maxItems, items);
                    s.maxChunks = Math.max(s.maxChunks, chunks);
                    s.maxPlayers = Math.max(s.maxPlayers, players);

                    int bucket = (int) ((ts - s.fromMillis) / bucketSize);
                    // Rows whose index falls outside the array still count toward averages and
                    // maxima but not toward a bucket; for example a 1000 ms window in 3 buckets
                    // gives size 333, so a row at offset 999 maps to index 3 and is skipped.
                    if (bucket >= 0 && bucket < bucketSum.length) {
                        bucketSum[bucket] += tps;
                        bucketCount[bucket]++;
                    }
                }
            }
        } catch (SQLException ex) {
            // Rows read before the error are still summarized below.
            plugin.getLogger().warning("Metrics History query failed: " + ex.getMessage());
        }

        if (s.samples == 0) {
            s.minTps = 0;
            return s;
        }
        s.avgTps = sumTps / s.samples;
        s.avgMspt = sumMspt / s.samples;
        // -1 marks that no row in the window had a CPU load available.
        s.avgCpu = cpuSamples > 0 ? sumCpu / cpuSamples : -1;
        s.avgRamUsedMb = sumRam / s.samples;
        s.avgEntities = sumEntities / s.samples;
        s.avgItems = sumItems / s.samples;
        s.avgChunks = sumChunks / s.samples;
        s.avgPlayers = sumPlayers / s.samples;

        // Empty buckets are stored as NaN, so tpsBuckets always has one entry per bucket;
        // worstBucketMillis is the start of the lowest-average bucket, and the strict comparison
        // keeps the earliest one on ties.
        s.worstBucketTps = Double.MAX_VALUE;
        for (int i = 0; i < bucketSum.length; i++) {
            if (bucketCount[i] == 0) {
                s.tpsBuckets.add(Double.NaN);
                continue;
            }
            double avg = bucketSum[i] / bucketCount[i];
            s.tpsBuckets.add(avg);
            if (avg < s.worstBucketTps) {
                s.worstBucketTps = avg;
                s.worstBucketMillis = s.fromMillis + i * bucketSize;
            }
        }
        // Reached when rows exist but none landed in a bucket.
        if (s.worstBucketTps == Double.MAX_VALUE) s.worstBucketTps = 0;
        return s;
    }

    /**
     * Returns -1 both when there is no connection and when the query fails, so callers can tell
     * that apart from an empty table's 0.
     */
    public long countSamples() {
        if (connection == null) return -1;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM metrics")) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException ex) {
            return -1;
        }
    }

    /**
     * Timers are cancelled first so no new sample or flush is scheduled; cancel does not stop a
     * flush already running, and since flush is synchronized, the final flush here waits for it
     * before writing what is still queued and closing.
     */
    public void shutdown() {
        if (sampleTask != null) { sampleTask.cancel(); sampleTask = null; }
        if (flushTask != null) { flushTask.cancel(); flushTask = null; }
        if (pruneTask != null) { pruneTask.cancel(); pruneTask = null; }
        if (connection != null) {
            flush();
            try { connection.close(); } catch (SQLException ignored) {
            }
            connection = null;
        }
    }


    /**
     * Returns a window length in milliseconds or -1: "30m" gives 1,800,000, "2H" gives 7,200,000
     * after lowercasing, "7d" gives 604,800,000, a plain "6" gives 21,600,000, and "0d" or "abc"
     * give -1.
     */
    public static long parseWindow(String raw) {
        if (raw == null || raw.isEmpty()) return -1;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        char unit = s.charAt(s.length() - 1);
        long multiplier;
        switch (unit) {
            case 'm':
                multiplier = 60_000L;
                break;
            case 'h':
                multiplier = 3_600_000L;
                break;
            case 'd':
                multiplier = 86_400_000L;
                break;
            default:
                // A plain number without a unit is read as hours
                try {
                    return Long.parseLong(s) * 3_600_000L;
                } catch (NumberFormatException ex) {
                    return -1;
                }
        }
        try {
            long value = Long.parseLong(s.substring(0, s.length() - 1));
            return value > 0 ? value * multiplier : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Mutable result holder filled only by summarize; maxima start from Java's default 0.
     */
    public static final class Summary {
        public long fromMillis;
        public long toMillis;
        public int samples;
        public double avgTps;
        public double minTps;
        public double avgMspt;
        public double maxMspt;
        public double avgCpu;
        public double maxCpu;
        public double avgRamUsedMb;
        public double maxRamUsedMb;
        public double avgEntities;
        public int maxEntities;
        public double avgItems;
        public int maxItems;
        public double avgChunks;
        public int maxChunks;
        public double avgPlayers;
        public int maxPlayers;
        public long worstBucketMillis;
        public double worstBucketTps;
        /**
         * One average per bucket in time order, NaN where the bucket had no rows; it stays empty
         * when the window had no samples.
         */
        public final List<Double> tpsBuckets = new ArrayList<>();

        public boolean isEmpty() {
            return samples == 0;
        }
    }
}
