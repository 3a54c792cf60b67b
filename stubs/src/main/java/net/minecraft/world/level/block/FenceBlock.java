// Plain stand-in for Minecraft's FenceBlock: a fence post, a block and a half tall to jump over, joining fences,
// gates across its way and full faces.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(Properties properties) {
        super(2.0F, 2.0F, 24.0F, properties);
    }

    @Override
    protected boolean connectsTo(BlockState neighbor, boolean sturdy, Direction side) {
        boolean gateAcross = neighbor.m_60734_() instanceof FenceGateBlock
                && neighbor.m_61143_(FenceGateBlock.FACING).m_122434_() == side.m_122427_().m_122434_();
        return !isExceptionForConnection(neighbor) && sturdy || neighbor.m_204336_(BlockTags.f_13039_) || gateAcross;
    }
}
