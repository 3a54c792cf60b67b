// Plain stand-in for Minecraft's ChestBlock: a chest, alone or one half of a double chest, with its container.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike Minecraft's chest, the state in this stub holds only facing and chest type, with no
 * waterlogged property, so updateShape only pairs and parts the halves.
 */
public class ChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public static final EnumProperty<ChestType> f_51479_ = BlockStateProperties.CHEST_TYPE;
    private static final VoxelShape NORTH_AABB = box(1, 0, 0, 15, 14, 15);
    private static final VoxelShape SOUTH_AABB = box(1, 0, 1, 15, 14, 16);
    private static final VoxelShape WEST_AABB = box(0, 0, 1, 15, 14, 15);
    private static final VoxelShape EAST_AABB = box(1, 0, 1, 16, 14, 15);
    private static final VoxelShape AABB = box(1, 0, 1, 15, 14, 15);

    public ChestBlock(Properties properties) {
        super(properties);
        registerDefaultState(m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(f_51479_, ChestType.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.addAll(List.of(FACING, f_51479_));
    }

    /** From one half of a double chest toward the other: a left half's partner is clockwise of its facing. */
    public static Direction m_51584_(BlockState state) {
        Direction facing = state.m_61143_(FACING);
        return state.m_61143_(f_51479_) == ChestType.LEFT ? facing.m_122427_() : facing.m_122428_();
    }

    /** A single chest sits inset; a half reaches out to its partner. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.m_61143_(f_51479_) == ChestType.SINGLE) {
            return AABB;
        }
        return switch (m_51584_(state)) {
            case NORTH -> NORTH_AABB;
            case SOUTH -> SOUTH_AABB;
            case WEST -> WEST_AABB;
            default -> EAST_AABB;
        };
    }

    /** A single chest joins a half that points at it; a half whose partner went is single again. */
    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, Level level, BlockPos pos,
                                  BlockPos neighborPos) {
        if (neighborState.m_60713_(this) && direction.m_122434_().m_122479_()) {
            ChestType neighborType = neighborState.m_61143_(f_51479_);
            if (state.m_61143_(f_51479_) == ChestType.SINGLE && neighborType != ChestType.SINGLE
                    && state.m_61143_(FACING) == neighborState.m_61143_(FACING) && m_51584_(neighborState) == direction.m_122424_()) {
                return state.m_61124_(f_51479_, neighborType.getOpposite());
            }
        } else if (state.m_61143_(f_51479_) != ChestType.SINGLE && m_51584_(state) == direction) {
            return state.m_61124_(f_51479_, ChestType.SINGLE);
        }
        return state;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }
}
