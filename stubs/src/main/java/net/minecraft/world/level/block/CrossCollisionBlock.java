// Plain stand-in for Minecraft's CrossCollisionBlock: a post that reaches out to the neighbours it joins (fences,
// bars); the joins are worked out from the neighbours each time.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class CrossCollisionBlock extends Block {
    private final VoxelShape post;
    private final VoxelShape north;
    private final VoxelShape south;
    private final VoxelShape west;
    private final VoxelShape east;

    /** Widths are half-widths in pixels from the block's centre line. */
    protected CrossCollisionBlock(float nodeWidth, float extensionWidth, float collisionHeight, Properties properties) {
        super(properties);
        float node1 = 8.0F - nodeWidth;
        float node2 = 8.0F + nodeWidth;
        float arm1 = 8.0F - extensionWidth;
        float arm2 = 8.0F + extensionWidth;
        this.post = box(node1, 0, node1, node2, collisionHeight, node2);
        this.north = box(arm1, 0, 0, arm2, collisionHeight, arm2);
        this.south = box(arm1, 0, arm1, arm2, collisionHeight, 16);
        this.west = box(0, 0, arm1, arm2, collisionHeight, arm2);
        this.east = box(arm1, 0, arm1, 16, collisionHeight, arm2);
    }

    /**
     * Whether the block joins its neighbour; sturdy tells whether the neighbour's face toward it is full, side is that
     * face.
     */
    protected abstract boolean connectsTo(BlockState neighbor, boolean sturdy, Direction side);

    /** Leaves never take a join. */
    protected static boolean isExceptionForConnection(BlockState state) {
        return state.m_60734_() instanceof LeavesBlock;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        VoxelShape shape = post;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighborPos = pos.m_121945_(direction);
            BlockState neighbor = level.m_8055_(neighborPos);
            Direction side = direction.m_122424_();
            if (connectsTo(neighbor, neighbor.m_60783_(level, neighborPos, side), side)) {
                shape = Shapes.or(shape, switch (direction) {
                    case NORTH -> north;
                    case SOUTH -> south;
                    case WEST -> west;
                    default -> east;
                });
            }
        }
        return shape;
    }

    /** Only the post holds things up (its side faces are never full), so joins never ask back and forth. */
    @Override
    public VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return post;
    }
}
