// Plain stand-in for Minecraft's FenceGateBlock: a gate in a fence line; shut it is a block and a half tall, open
// it lets anything through.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft's gate, the state in this stub holds only facing and open, with no powered or
 * in-wall property.
 */
public class FenceGateBlock extends HorizontalDirectionalBlock {
    public static final DirectionProperty FACING = f_54117_;
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
    private static final VoxelShape Z_COLLISION_SHAPE = box(0, 0, 6, 16, 24, 10);
    private static final VoxelShape X_COLLISION_SHAPE = box(6, 0, 0, 10, 24, 16);

    public FenceGateBlock(Properties properties) {
        super(properties);
        registerDefaultState(m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.addAll(List.of(FACING, OPEN));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.m_61143_(OPEN)) {
            return Shapes.empty();
        }
        return state.m_61143_(FACING).m_122434_() == Direction.Axis.Z ? Z_COLLISION_SHAPE : X_COLLISION_SHAPE;
    }
}
