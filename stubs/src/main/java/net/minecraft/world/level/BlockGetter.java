// Plain stand-in for Minecraft's BlockGetter: anything that holds block states by position, and can cast a ray
// through its blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    /**
     * Walks the blocks the segment passes through, in order from its start, and returns the first hit on a block's
     * shape (the collision shape for COLLIDER); a miss ends at the segment's end.
     */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 back = from.m_82546_(to);
        BlockHitResult miss = BlockHitResult.miss(to, Direction.m_122366_(back.f_82479_, back.f_82480_, back.f_82481_),
                BlockPos.m_274446_(to));
        if (from.equals(to)) {
            return miss;
        }
        // Like Minecraft, the walk starts a hair before the start and ends a hair after the end.
        double endX = to.f_82479_ + (to.f_82479_ - from.f_82479_) * 1.0E-7;
        double endY = to.f_82480_ + (to.f_82480_ - from.f_82480_) * 1.0E-7;
        double endZ = to.f_82481_ + (to.f_82481_ - from.f_82481_) * 1.0E-7;
        double startX = from.f_82479_ - (to.f_82479_ - from.f_82479_) * 1.0E-7;
        double startY = from.f_82480_ - (to.f_82480_ - from.f_82480_) * 1.0E-7;
        double startZ = from.f_82481_ - (to.f_82481_ - from.f_82481_) * 1.0E-7;
        int x = (int) Math.floor(startX);
        int y = (int) Math.floor(startY);
        int z = (int) Math.floor(startZ);
        BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z));
        if (hit != null) {
            return hit;
        }
        double dx = endX - startX;
        double dy = endY - startY;
        double dz = endZ - startZ;
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = deltaX * (stepX > 0 ? 1.0 - (startX - Math.floor(startX)) : startX - Math.floor(startX));
        double nextY = deltaY * (stepY > 0 ? 1.0 - (startY - Math.floor(startY)) : startY - Math.floor(startY));
        double nextZ = deltaZ * (stepZ > 0 ? 1.0 - (startZ - Math.floor(startZ)) : startZ - Math.floor(startZ));
        while (nextX <= 1.0 || nextY <= 1.0 || nextZ <= 1.0) {
            if (nextX < nextY) {
                if (nextX < nextZ) {
                    x += stepX;
                    nextX += deltaX;
                } else {
                    z += stepZ;
                    nextZ += deltaZ;
                }
            } else if (nextY < nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
            hit = clipBlock(context, new BlockPos(x, y, z));
            if (hit != null) {
                return hit;
            }
        }
        return miss;
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockState state = m_8055_(pos);
        return context.getBlockShape(state, this, pos).clip(context.getFrom(), context.getTo(), pos);
    }
}
