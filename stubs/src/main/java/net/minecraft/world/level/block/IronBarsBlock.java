// Plain stand-in for Minecraft's IronBarsBlock: bars (and panes) that join other bars and full faces.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(Properties properties) {
        super(1.0F, 1.0F, 16.0F, properties);
    }

    @Override
    protected boolean connectsTo(BlockState neighbor, boolean sturdy, Direction side) {
        return !isExceptionForConnection(neighbor) && sturdy || neighbor.m_60734_() instanceof IronBarsBlock;
    }
}
