// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: a chunk of a world.
// Unloading keeps its entities (other than players) in the chunk's storage, out of the world; loading brings them
// back as new entity objects with the same UUID, name, tags and persistent data, but without metadata.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class StandInChunk implements Chunk {
    private static final Set<Material> TILE_ENTITIES = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST,
            Material.BARREL, Material.ENDER_CHEST, Material.SHULKER_BOX, Material.FURNACE, Material.BLAST_FURNACE,
            Material.SMOKER, Material.BREWING_STAND, Material.HOPPER, Material.DISPENSER, Material.DROPPER,
            Material.SPAWNER, Material.BEACON, Material.ENCHANTING_TABLE, Material.JUKEBOX, Material.LECTERN,
            Material.BEEHIVE, Material.BEE_NEST, Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.CRAFTER,
            Material.COMMAND_BLOCK, Material.DAYLIGHT_DETECTOR, Material.COMPARATOR, Material.CHISELED_BOOKSHELF,
            Material.DECORATED_POT, Material.TRIAL_SPAWNER, Material.VAULT, Material.END_PORTAL);

    private final StandInWorld world;
    private final int x;
    private final int z;
    private final List<Map<?, ?>> stored = new ArrayList<>();
    private volatile boolean loaded;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /** The entities standing in the chunk (none while unloaded). */
    @Override
    public Entity[] getEntities() {
        return world.statesIn(this).stream().map(StandInEntity::entity).toArray(Entity[]::new);
    }

    /** The states of the tile-entity blocks set in the chunk. */
    @Override
    public BlockState[] getTileEntities() {
        List<BlockState> states = new ArrayList<>();
        for (StandInBlock block : world.blocksIn(this)) {
            Material type = block.getType();
            if (TILE_ENTITIES.contains(type) || type.name().endsWith("_SIGN")) {
                states.add(block.getState());
            }
        }
        return states.toArray(new BlockState[0]);
    }

    /** Loads the chunk: its stored entities come back into the world, then ChunkLoadEvent. */
    public boolean load() {
        if (!loaded) {
            loaded = true;
            synchronized (stored) {
                for (Map<?, ?> saved : stored) {
                    world.add(StandInEntity.load(world, saved));
                }
                stored.clear();
            }
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(this));
        }
        return true;
    }

    /** ChunkUnloadEvent, then the chunk's entities (players aside) leave the world into its storage. */
    @Override
    public boolean unload(boolean save) {
        if (loaded) {
            Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(this));
            synchronized (stored) {
                for (StandInEntity entity : world.statesIn(this)) {
                    if (!(entity instanceof StandInPlayer)) {
                        stored.add(entity.save());
                        world.removeEntity(entity);
                    }
                }
            }
            loaded = false;
        }
        return true;
    }

    /** Keeps a saved entity while the chunk is unloaded. */
    void store(Map<?, ?> saved) {
        synchronized (stored) {
            stored.add(saved);
        }
    }

    List<Map<?, ?>> stored() {
        synchronized (stored) {
            return new ArrayList<>(stored);
        }
    }

    @Override
    public String toString() {
        return "StandInChunk{" + world.getName() + "," + x + "," + z + "}";
    }
}
