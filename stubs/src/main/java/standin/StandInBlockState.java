// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: a block's state (a
// tile entity in a chunk, or the new state of a growing block).
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class StandInBlockState implements BlockState {
    private final Block block;
    private final Material type;

    public StandInBlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public Block getBlock() {
        return block;
    }
}
