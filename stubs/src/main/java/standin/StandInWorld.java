// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: a world with its
// chunks, a sparse block map (everything not set is AIR), its entities and players, time and view distance.
// A leaf's distance to the nearest log is worked out again on the tick after a block beside it changes, one step a
// tick, as a server's scheduled block ticks do.
// Spawning fires the events a server fires, before the entity is added; a cancelled entity is never added.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.yaml.snakeyaml.Yaml;

public class StandInWorld implements World {
    /** The six blocks a leaf update looks at. */
    private static final BlockFace[] NEIGHBOURS = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST,
            BlockFace.UP, BlockFace.DOWN};

    private final String name;
    private final Environment environment;
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    private final Map<List<Integer>, BlockData> blocks = new ConcurrentHashMap<>();
    /** The blocks whose leaf distance is worked out on the next tick. */
    private Set<List<Integer>> leafUpdates = ConcurrentHashMap.newKeySet();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final List<String> effects = new CopyOnWriteArrayList<>();
    private volatile long dayTime;
    private volatile long gameTime;
    private volatile int viewDistance;

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.viewDistance = server.getViewDistance();
    }

    void tick() {
        dayTime++;
        gameTime++;
        updateLeaves();
        for (StandInEntity entity : entities) {
            entity.tick();
        }
    }

    /** Each leaf due takes 1 beside a log, else its nearest leaf's distance plus 1, at most 7. */
    private void updateLeaves() {
        Set<List<Integer>> due = leafUpdates;
        leafUpdates = ConcurrentHashMap.newKeySet();
        for (List<Integer> pos : due) {
            if (!(blocks.get(pos) instanceof StandInBlockData.LeavesData leaves)) {
                continue;
            }
            int distance = 7;
            for (BlockFace face : NEIGHBOURS) {
                BlockData near = blockData(pos.get(0) + face.getModX(), pos.get(1) + face.getModY(),
                        pos.get(2) + face.getModZ());
                distance = Math.min(distance, Tag.LOGS.isTagged(near.getMaterial()) ? 1
                        : near instanceof StandInBlockData.LeavesData leaf ? leaf.getDistance() + 1 : 7);
            }
            if (distance != leaves.getDistance()) {
                leaves.setDistance(distance);
                scheduleLeafUpdates(pos.get(0), pos.get(1), pos.get(2));
            }
        }
    }

    /** The block and those beside it are due for a leaf update on the next tick. */
    private void scheduleLeafUpdates(int x, int y, int z) {
        leafUpdates.add(List.of(x, y, z));
        for (BlockFace face : NEIGHBOURS) {
            leafUpdates.add(List.of(x + face.getModX(), y + face.getModY(), z + face.getModZ()));
        }
    }

    // ---- Entities ----

    /** Spawns an entity of the type, firing its spawn event first (the entity is returned even if cancelled). */
    public Entity spawn(Location location, EntityType type, SpawnReason reason) {
        return spawn(StandInEntity.create(type, location, UUID.randomUUID()), reason);
    }

    /** Spawns an experience orb holding the experience, as a mob death drops one (EntitySpawnEvent first). */
    public ExperienceOrb spawnOrb(Location location, int experience) {
        StandInEntity state = StandInEntity.create(EntityType.EXPERIENCE_ORB, location, UUID.randomUUID());
        state.setExperience(experience);
        return (ExperienceOrb) spawn(state, null);
    }

    Entity spawn(StandInEntity state, SpawnReason reason) {
        return spawn(state, reason, null);
    }

    /** As spawn(state, reason); a hanging entity's HangingPlaceEvent names the player who placed it (or none). */
    Entity spawn(StandInEntity state, SpawnReason reason, Player placer) {
        Location at = state.getLocation();
        getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        Entity entity = state.entity();
        PluginManager plugins = Bukkit.getPluginManager();
        if (entity instanceof Vehicle vehicle) {
            // Vehicles fire VehicleCreateEvent in place of the spawn event, before they join the world.
            VehicleCreateEvent event = new VehicleCreateEvent(vehicle);
            plugins.callEvent(event);
            if (!event.isCancelled()) {
                add(state);
            }
            return entity;
        }
        if (entity instanceof Hanging hanging) {
            HangingPlaceEvent event = new HangingPlaceEvent(hanging, placer);
            plugins.callEvent(event);
            if (event.isCancelled()) {
                return entity;
            }
        }
        EntitySpawnEvent event = entity instanceof LivingEntity living ? new CreatureSpawnEvent(living, reason)
                : entity instanceof Item item ? new ItemSpawnEvent(item) : new EntitySpawnEvent(entity);
        plugins.callEvent(event);
        if (!event.isCancelled()) {
            add(state);
        }
        return entity;
    }

    void add(StandInEntity entity) {
        entity.setValid(true);
        entities.add(entity);
    }

    void removeEntity(StandInEntity entity) {
        entity.setValid(false);
        entities.remove(entity);
    }

    List<StandInEntity> states() {
        return entities;
    }

    List<StandInEntity> statesIn(Chunk chunk) {
        List<StandInEntity> in = new ArrayList<>();
        if (chunk.isLoaded()) {
            for (StandInEntity entity : entities) {
                Location at = entity.getLocation();
                if (at.getBlockX() >> 4 == chunk.getX() && at.getBlockZ() >> 4 == chunk.getZ()) {
                    in.add(entity);
                }
            }
        }
        return in;
    }

    /** Loads the entities saved by saveEntities: into loaded chunks, or into the storage of unloaded ones. */
    void restoreEntities(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        Map<?, ?> root;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = new Yaml().load(reader);
        }
        if (root == null || !(root.get("entities") instanceof List<?> saved)) {
            return;
        }
        for (Object item : saved) {
            Map<?, ?> entity = (Map<?, ?>) item;
            List<?> at = (List<?>) entity.get("location");
            StandInChunk chunk = chunk((int) Math.floor(((Number) at.get(0)).doubleValue()) >> 4,
                    (int) Math.floor(((Number) at.get(2)).doubleValue()) >> 4);
            if (chunk.isLoaded()) {
                add(StandInEntity.load(this, entity));
            } else {
                chunk.store(entity);
            }
        }
    }

    /** Writes the entities of loaded and unloaded chunks (players aside). */
    void saveEntities(File file) throws IOException {
        List<Map<?, ?>> saved = new ArrayList<>();
        for (StandInEntity entity : entities) {
            if (!(entity instanceof StandInPlayer)) {
                saved.add(entity.save());
            }
        }
        for (StandInChunk chunk : chunks.values()) {
            saved.addAll(chunk.stored());
        }
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml().dump(Map.of("entities", saved)), StandardCharsets.UTF_8);
    }

    /** The sounds and particles played in this world, most recent last (at most 1000). */
    public List<String> effects() {
        return effects;
    }

    /** Keeps the effect and shows it on the console. */
    private void effect(String line) {
        StandInServer.LOGGER.info("[" + name + "] " + line);
        effects.add(line);
        if (effects.size() > 1000) {
            effects.remove(0);
        }
    }

    // ---- Chunks and blocks ----

    /** The chunk object at the chunk coordinates, loaded or not (one object per position). */
    StandInChunk chunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xffffffffL), k -> new StandInChunk(this, x, z));
    }

    BlockData blockData(int x, int y, int z) {
        BlockData data = blocks.get(List.of(x, y, z));
        return data != null ? data : StandInBlockData.of(Material.AIR);
    }

    void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial() == Material.AIR) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), data);
        }
        scheduleLeafUpdates(x, y, z);
    }

    List<StandInBlock> blocksIn(Chunk chunk) {
        List<StandInBlock> in = new ArrayList<>();
        for (List<Integer> pos : blocks.keySet()) {
            if (pos.get(0) >> 4 == chunk.getX() && pos.get(2) >> 4 == chunk.getZ()) {
                in.add(new StandInBlock(this, pos.get(0), pos.get(1), pos.get(2)));
            }
        }
        return in;
    }

    // ---- org.bukkit.World ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    /** The time of day, 0-23999. */
    @Override
    public long getTime() {
        return dayTime % 24000;
    }

    /** Sets the time of day, keeping the day count. */
    public void setTime(long time) {
        dayTime = dayTime - dayTime % 24000 + time;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (StandInEntity entity : entities) {
            list.add(entity.entity());
        }
        return list;
    }

    @Override
    public List<LivingEntity> getLivingEntities() {
        return new ArrayList<>(getEntitiesByClass(LivingEntity.class));
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> list = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (cls.isInstance(entity)) {
                list.add(cls.cast(entity));
            }
        }
        return list;
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(getEntitiesByClass(Player.class));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(StandInChunk::isLoaded).toArray(Chunk[]::new);
    }

    /** The chunk, loaded first if it is not (ChunkLoadEvent), as on a server. */
    @Override
    public Chunk getChunkAt(int x, int z) {
        StandInChunk chunk = chunk(x, z);
        chunk.load();
        return chunk;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        StandInChunk chunk = chunks.get(((long) x << 32) | (z & 0xffffffffL));
        return chunk != null && chunk.isLoaded();
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type, SpawnReason.CUSTOM);
    }

    /** An item entity holding a copy of the stack (ItemSpawnEvent first). */
    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandInEntity state = StandInEntity.create(EntityType.ITEM, location, UUID.randomUUID());
        state.setItemStack(item);
        return (Item) spawn(state, SpawnReason.DEFAULT);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return dropItem(location.clone().add(random.nextDouble(-0.25, 0.25), 0, random.nextDouble(-0.25, 0.25)),
                item);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        effect("sound " + sound + " " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ());
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        effect("particle " + particle + " x" + count + " " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ());
    }

    @Override
    public int getViewDistance() {
        return viewDistance;
    }

    @Override
    public void setViewDistance(int viewDistance) {
        if (viewDistance != this.viewDistance) {
            this.viewDistance = viewDistance;
            StandInServer.LOGGER.info("[" + name + "] view distance " + viewDistance);
        }
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
