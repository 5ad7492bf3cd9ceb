// Stand-in for the Bukkit API type org.bukkit.event.block.BlockSpreadEvent: a block spreading from a source block
// (fire, grass...); BlockFormEvent in between is left out.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

public class BlockSpreadEvent extends BlockGrowEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Block source;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block, newState);
        this.source = source;
    }

    public Block getSource() {
        return source;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
