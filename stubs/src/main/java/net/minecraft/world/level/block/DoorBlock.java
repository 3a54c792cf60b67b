// Plain stand-in for Minecraft's DoorBlock: a two-block-tall door that faces a way, hangs on a hinge and opens.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    private static final VoxelShape SOUTH_AABB = box(0, 0, 0, 16, 16, 3);
    private static final VoxelShape NORTH_AABB = box(0, 0, 13, 16, 16, 16);
    private static final VoxelShape WEST_AABB = box(13, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST_AABB = box(0, 0, 0, 3, 16, 16);

    public DoorBlock(Properties properties) {
        super(properties);
        registerDefaultState(m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false)
                .m_61124_(HINGE, DoorHingeSide.LEFT).m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.addAll(List.of(HALF, FACING, OPEN, HINGE));
    }

    /** A closed door is a panel on the side it faces from; an open one swings against its hinge side. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        boolean closed = !state.m_61143_(OPEN);
        boolean right = state.m_61143_(HINGE) == DoorHingeSide.RIGHT;
        return switch (state.m_61143_(FACING)) {
            case SOUTH -> closed ? SOUTH_AABB : (right ? EAST_AABB : WEST_AABB);
            case WEST -> closed ? WEST_AABB : (right ? SOUTH_AABB : NORTH_AABB);
            case NORTH -> closed ? NORTH_AABB : (right ? WEST_AABB : EAST_AABB);
            default -> closed ? EAST_AABB : (right ? NORTH_AABB : SOUTH_AABB);
        };
    }

    /** The lower half stands on a sturdy top face; the upper half on its lower half. */
    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? belowState.m_60783_(level, below, Direction.UP) : belowState.m_60713_(this);
    }

    /** Each half follows the other (facing, hinge, open) and goes when the other goes. */
    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, Level level, BlockPos pos,
                                  BlockPos neighborPos) {
        DoubleBlockHalf half = state.m_61143_(HALF);
        if (direction.m_122434_() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)) {
            return neighborState.m_60713_(this) && neighborState.m_61143_(HALF) != half
                    ? state.m_61124_(FACING, neighborState.m_61143_(FACING)).m_61124_(OPEN, neighborState.m_61143_(OPEN))
                            .m_61124_(HINGE, neighborState.m_61143_(HINGE))
                    : Blocks.AIR.m_49966_();
        }
        return half == DoubleBlockHalf.LOWER && direction == Direction.DOWN && !state.m_60710_(level, pos)
                ? Blocks.AIR.m_49966_()
                : state;
    }

    /** Sets the other half: the upper above a lower half, the lower below an upper half. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state) {
        boolean lower = state.m_61143_(HALF) == DoubleBlockHalf.LOWER;
        level.m_7731_(lower ? pos.m_7494_() : pos.m_7495_(),
                state.m_61124_(HALF, lower ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER), 3);
    }

    /** Opens or shuts the door (the other half follows) with the wooden door's sound. */
    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (state.m_60713_(this) && state.m_61143_(OPEN) != open) {
            level.m_7731_(pos, state.m_61124_(OPEN, open), 10);
            level.m_5594_(entity instanceof Player player ? player : null, pos, open ? SoundEvents.f_12627_ : SoundEvents.f_12626_,
                    SoundSource.BLOCKS, 1.0F, level.f_46441_.m_188501_() * 0.1F + 0.9F);
        }
    }
}
