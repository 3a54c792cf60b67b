// Plain stand-in for Minecraft's BedBlock: a two-block bed, foot and head, facing from foot to head.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A bed made of two halves that follow each other through setPlacedBy and updateShape. Unlike
 * Minecraft's bed, this one takes no colour, and its states have no occupied property.
 */
public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.BED_PART;
    private static final VoxelShape BASE = box(0, 3, 0, 16, 9, 16);
    private static final VoxelShape LEG_NORTH_WEST = box(0, 0, 0, 3, 3, 3);
    private static final VoxelShape LEG_SOUTH_WEST = box(0, 0, 13, 3, 3, 16);
    private static final VoxelShape LEG_NORTH_EAST = box(13, 0, 0, 16, 3, 3);
    private static final VoxelShape LEG_SOUTH_EAST = box(13, 0, 13, 16, 3, 16);

    public BedBlock(Properties properties) {
        super(properties);
        registerDefaultState(m_49966_().m_61124_(f_54117_, Direction.NORTH).m_61124_(f_49440_, BedPart.FOOT));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.addAll(List.of(f_54117_, f_49440_));
    }

    /** Toward the bed's other half. */
    private static Direction neighbourDirection(BedPart part, Direction facing) {
        return part == BedPart.FOOT ? facing : facing.m_122424_();
    }

    /** The frame, with its two legs at the end away from the other half. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return switch (neighbourDirection(state.m_61143_(f_49440_), state.m_61143_(f_54117_)).m_122424_()) {
            case NORTH -> Shapes.or(BASE, LEG_NORTH_WEST, LEG_NORTH_EAST);
            case SOUTH -> Shapes.or(BASE, LEG_SOUTH_WEST, LEG_SOUTH_EAST);
            case WEST -> Shapes.or(BASE, LEG_NORTH_WEST, LEG_SOUTH_WEST);
            default -> Shapes.or(BASE, LEG_NORTH_EAST, LEG_SOUTH_EAST);
        };
    }

    /** A half goes when its other half goes. */
    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, Level level, BlockPos pos,
                                  BlockPos neighborPos) {
        BedPart part = state.m_61143_(f_49440_);
        if (direction == neighbourDirection(part, state.m_61143_(f_54117_))) {
            return neighborState.m_60713_(this) && neighborState.m_61143_(f_49440_) != part ? state : Blocks.AIR.m_49966_();
        }
        return state;
    }

    /** Sets the other half: the head beyond a foot, the foot behind a head. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state) {
        // Minecraft sets only the head from a placed foot, does so only on the server, and then
        // updates the neighbours itself. This stub sets whichever half is missing, on either side.
        BedPart part = state.m_61143_(f_49440_);
        level.m_7731_(pos.m_121945_(neighbourDirection(part, state.m_61143_(f_54117_))),
                state.m_61124_(f_49440_, part == BedPart.FOOT ? BedPart.HEAD : BedPart.FOOT), 3);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BedBlockEntity(pos, state);
    }
}
