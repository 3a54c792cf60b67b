// Plain stand-in for Minecraft's BlockEntity: the extra data a block keeps at its position (a chest's items, a
// sign's text).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    /** Marks the data changed so it would be saved; this world lives in memory only, so there is nothing more to do. */
    public void m_6596_() {
    }

    /** A block event for this block entity; true when it took it. */
    public boolean triggerEvent(int type, int data) {
        return false;
    }
}
