// Plain stand-in for Minecraft's ClipContext: a ray cast's ends and which block shapes stop it. Fluids never stop
// it (NONE is the only fluid mode), and no shape here depends on the entity casting it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block.shape(state, level, pos);
    }

    public enum Block {
        COLLIDER;

        VoxelShape shape(BlockState state, BlockGetter level, BlockPos pos) {
            return state.m_60812_(level, pos);
        }
    }

    public enum Fluid {
        NONE
    }
}
