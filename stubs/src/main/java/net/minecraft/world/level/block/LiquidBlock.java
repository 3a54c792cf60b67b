// Plain stand-in for Minecraft's LiquidBlock: water in the world; level 0 is a source, 1 to 7 flow away from it,
// 8 and over fall.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/**
 * Unlike Minecraft's, which takes a fluid object and keeps its fluid states cached, this stub
 * names the fluid by a string and builds a new fluid state on each call.
 */
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    private final String fluid;

    public LiquidBlock(String fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
        registerDefaultState(m_49966_().m_61124_(LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) {
        builder.add(LEVEL);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        int level = state.m_61143_(LEVEL);
        if (level == 0) {
            return new FluidState(new ResourceLocation(fluid), 8, true);
        }
        return new FluidState(new ResourceLocation("flowing_" + fluid), level >= 8 ? 8 : 8 - level, false);
    }
}
