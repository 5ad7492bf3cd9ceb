// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: a block position in a
// world. Its type and data live in the world's block map (everything not set is AIR); blocks are equal by
// world and position.
package standin;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return getBlockData().getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return world.blockData(x, y, z);
    }

    /** Sets the block to the material's default data (no events: the world actions fire those). */
    public void setType(Material type) {
        setBlockData(StandInBlockData.of(type));
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    public BlockState getState() {
        return new StandInBlockState(this, getType());
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** Drops the block as an item (leaves drop nothing here) and sets it to AIR; false for air. */
    @Override
    public boolean breakNaturally() {
        Material type = getType();
        if (type == Material.AIR || type == Material.CAVE_AIR || type == Material.VOID_AIR) {
            return false;
        }
        setType(Material.AIR);
        if (!Tag.LEAVES.isTagged(type)) {
            world.dropItemNaturally(new Location(world, x + 0.5, y + 0.5, z + 0.5), new ItemStack(type, 1));
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInBlock other && other.world == world && other.x == x && other.y == y
                && other.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
