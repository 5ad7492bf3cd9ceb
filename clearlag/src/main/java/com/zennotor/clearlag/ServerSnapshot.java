package com.zennotor.clearlag;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * One consistent, read-only capture of server health plus a per-world breakdown and the busiest chunks. It must be
 * built on the server's main thread (the Bukkit entity/chunk reads below are unsafe anywhere else).
 *
 * The per-chunk pass touches every entity once.
 *
 * Everything is immutable once captured, so rendering can happen on another thread without any further Bukkit
 * access.
 */
public final class ServerSnapshot {

    /**
     * Per-world counts. entities excludes players; mobs are non-player living entities; XP orbs
     * count in entities but not as mobs.
     */
    public static final class WorldStats {
        public final String name;
        public final String environment;
        public final int entities;
        public final int items;
        public final int mobs;
        public final int xpOrbs;
        public final int chunks;
        public final int players;

        WorldStats(String name, String environment, int entities, int items, int mobs, int xpOrbs,
                   int chunks, int players) {
            this.name = name;
            this.environment = environment;
            this.entities = entities;
            this.items = items;
            this.mobs = mobs;
            this.xpOrbs = xpOrbs;
            this.chunks = chunks;
            this.players = players;
        }
    }

    /**
     * x and z are chunk coordinates (block coordinate shifted right by 4), not block coordinates.
     */
    public static final class ChunkStats {
        public final String world;
        public final int x;
        public final int z;
        public final int entities;
        public final int items;
        public final int mobs;
        /** Location of a sampled entity in the chunk. */
        public final double sampleX;
        public final double sampleY;
        public final double sampleZ;
        /**
         * False means the sample is only the chunk's first entity's location, found without a
         * non-hazard on-ground spot.
         */
        public final boolean sampleSafe;

        ChunkStats(String world, int x, int z, ChunkAccumulator acc) {
            this.world = world;
            this.x = x;
            this.z = z;
            this.entities = acc.entities;
            this.items = acc.items;
            this.mobs = acc.mobs;
            this.sampleX = acc.sampleX;
            this.sampleY = acc.sampleY;
            this.sampleZ = acc.sampleZ;
            this.sampleSafe = acc.sampleSafe;
        }
    }

    private static final class ChunkAccumulator {
        int entities;
        int items;
        int mobs;
        // Preferred "safe" sample: an on-ground entity whose own block and block underneath are not hazards
        // (lava/fire/magma/water). Until one is found, the first entity's location is kept as a fallback so a
        // chunk of mid-air items still yields a (flagged) point.
        double sampleX;
        double sampleY;
        double sampleZ;
        boolean sampleSafe;
    }

    /**
     * Field initializers run in the constructor, which is called only after the scan, so this
     * marks the end of capture.
     */
    public final long timestamp = System.currentTimeMillis();
    public final double tps;
    public final double mspt;
    public final double cpu;
    public final double ramUsedMb;
    public final double ramMaxMb;
    public final int entities;
    public final int items;
    public final int mobs;
    public final int xpOrbs;
    public final int chunks;
    public final int players;
    public final int maxPlayers;
    public final int nextClearSeconds;
    public final long uptimeMillis;
    /** All worlds, busiest first. */
    public final List<WorldStats> worlds;
    /** Up to topChunkCount busiest non-empty chunks across the whole server, busiest first. */
    public final List<ChunkStats> topChunks;

    /** Milliseconds since this snapshot was captured. */
    public int ageMillis() {
        // Capped at Integer.MAX_VALUE, about 24.8 days.
        return (int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() - timestamp);
    }

    private ServerSnapshot(Builder b) {
        this.tps = b.tps;
        this.mspt = b.mspt;
        this.cpu = b.cpu;
        this.ramUsedMb = b.ramUsedMb;
        this.ramMaxMb = b.ramMaxMb;
        this.entities = b.entities;
        this.items = b.items;
        this.mobs = b.mobs;
        this.xpOrbs = b.xpOrbs;
        this.chunks = b.chunks;
        this.players = b.players;
        this.maxPlayers = b.maxPlayers;
        this.nextClearSeconds = b.nextClearSeconds;
        this.uptimeMillis = b.uptimeMillis;
        // The Builder is discarded after construction, so nothing else can modify these lists.
        this.worlds = Collections.unmodifiableList(b.worlds);
        this.topChunks = Collections.unmodifiableList(b.topChunks);
    }

    private static final class Builder {
        double tps;
        double mspt;
        double cpu;
        double ramUsedMb;
        double ramMaxMb;
        int entities;
        int items;
        int mobs;
        int xpOrbs;
        int chunks;
        int players;
        int maxPlayers;
        int nextClearSeconds;
        long uptimeMillis;
        final List<WorldStats> worlds = new ArrayList<>();
        final List<ChunkStats> topChunks = new ArrayList<>();
    }

    /** Captures the server state. MUST be called on the main thread. */
    public static ServerSnapshot capture(ClearLag plugin, int topChunkCount) {
        Builder b = new Builder();

        b.tps = plugin.getCurrentTps();
        // Same TPS-derived approximation as the metrics history: 10 TPS gives 100 ms, and 1000 ms
        // is the cap.
        b.mspt = b.tps >= 20.0 ? 50.0 : (b.tps > 0 ? Math.min(1000.0, 1000.0 / b.tps) : 1000.0);
        b.cpu = plugin.getCachedCpuLoad();
        Runtime runtime = Runtime.getRuntime();
        // Used memory is allocated heap minus free heap. Max is the JVM's heap limit, not the
        // currently allocated total.
        b.ramUsedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024.0 * 1024.0);
        b.ramMaxMb = runtime.maxMemory() / (1024.0 * 1024.0);
        b.players = Bukkit.getOnlinePlayers().size();
        b.maxPlayers = Bukkit.getMaxPlayers();
        b.nextClearSeconds = (int) ClearLagAPI.getInstance().getSecondsUntilNextClear();
        b.uptimeMillis = ManagementFactory.getRuntimeMXBean().getUptime();

        // Busiest chunks across ALL worlds - a min-heap keeps the memory bound at topChunkCount regardless of how
        // many chunks the server has loaded.
        PriorityQueue<ChunkStats> top = new PriorityQueue<>(Math.max(1, topChunkCount + 1),
                (a, c) -> Integer.compare(a.entities, c.entities));

        for (World world : Bukkit.getWorlds()) {
            int entities = 0;
            int items = 0;
            int mobs = 0;
            int xpOrbs = 0;
            int chunks = world.getLoadedChunks().length;
            int players = world.getPlayers().size();
            // A topChunkCount of 0 or less skips the per-chunk pass entirely, so topChunks stays
            // empty.
            Map<Long, ChunkAccumulator> perChunk = topChunkCount > 0 ? new HashMap<>() : null;

            for (Entity entity : world.getEntities()) {
                if (entity instanceof Player) continue;
                entities++;
                // XP orbs keep kind 0, so per-chunk items and mobs exclude them.
                int kind = 0; // 0 = other, 1 = item, 2 = mob
                if (entity instanceof Item) { items++; kind = 1; }
                else if (entity instanceof ExperienceOrb) { xpOrbs++; }
                else if (entity instanceof LivingEntity) { mobs++; kind = 2; }

                if (perChunk == null) continue;
                Location loc = entity.getLocation();
                // Chunk X sits in the high 32 bits and chunk Z in the low 32. The mask stops a
                // negative Z from sign-extending over X. Block (-1, -17) becomes chunk (-1, -2),
                // since >> rounds toward negative infinity.
                long key = ((long) (loc.getBlockX() >> 4) << 32) ^ ((loc.getBlockZ() >> 4) & 0xFFFFFFFFL);
                ChunkAccumulator acc = perChunk.get(key);
                if (acc == null) {
                    acc = new ChunkAccumulator();
                    perChunk.put(key, acc);
                }
                // Prefer the first on-ground, non-hazard candidate as the chunk's representative point; keep the
                // first candidate as a fallback so the chunk still gets one (flagged) instead of none.
                if (!acc.sampleSafe) {
                    // entities == 0 identifies the chunk's first entity. It is always taken as the
                    // fallback; later ones only if safe.
                    if (acc.entities == 0 || isSafeSpot(entity, loc)) {
                        acc.sampleX = loc.getX();
                        acc.sampleY = loc.getY();
                        acc.sampleZ = loc.getZ();
                        // A later entity reaches here only when isSafeSpot held. The first one is
                        // safe only if its own spot checks out.
                        acc.sampleSafe = acc.entities > 0 || isSafeSpot(entity, loc);
                    }
                }
                acc.entities++;
                if (kind == 1) acc.items++;
                else if (kind == 2) acc.mobs++;
            }

            if (perChunk != null) {
                for (Map.Entry<Long, ChunkAccumulator> e : perChunk.entrySet()) {
                    ChunkAccumulator acc = e.getValue();
                    // The heap is full and even its smallest entry is at least as busy, so this
                    // chunk cannot enter. Ties keep the chunk already held. peek() is non-null
                    // because topChunkCount is at least 1 here.
                    if (top.size() >= topChunkCount && top.peek().entities >= acc.entities) continue;
                    long key = e.getKey();
                    // key >> 32 restores the signed chunk X; the int cast keeps the low 32 bits,
                    // which are chunk Z.
                    top.add(new ChunkStats(world.getName(), (int) (key >> 32), (int) key, acc));
                    // Removes the least busy entry, so the heap never holds more than
                    // topChunkCount. That is why its initial capacity is topChunkCount + 1.
                    if (top.size() > topChunkCount) top.poll();
                }
            }

            b.entities += entities;
            b.items += items;
            b.mobs += mobs;
            b.xpOrbs += xpOrbs;
            b.chunks += chunks;
            b.worlds.add(new WorldStats(world.getName(), world.getEnvironment().name(),
                    entities, items, mobs, xpOrbs, chunks, players));
        }

        // Heap iteration order is arbitrary, so the list is sorted below.
        b.topChunks.addAll(top); // a heap, not sorted - order it busiest-first
        b.topChunks.sort((a, c) -> Integer.compare(c.entities, a.entities));
        // Descending by non-player entity count.
        b.worlds.sort((a, c) -> Integer.compare(c.entities, a.entities));

        return new ServerSnapshot(b);
    }

    /** True when the entity is on the ground and neither its block nor the block under it is a hazard. */
    private static boolean isSafeSpot(Entity entity, Location location) {
        if (!entity.isOnGround()) return false;
        Block feet = location.getBlock();
        Block below = feet.getRelative(BlockFace.DOWN);
        return !isHazard(feet.getType()) && !isHazard(below.getType());
    }

    private static boolean isHazard(Material type) {
        // Comparing by name means none of these constants must exist in the Material enum the
        // server provides.
        switch (type.name()) {
            case "LAVA":
            case "FIRE":
            case "SOUL_FIRE":
            case "MAGMA_BLOCK":
            case "WATER":
                return true;
            default:
                return false;
        }
    }
}
