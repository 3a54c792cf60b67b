// Plain stand-in for Minecraft's Heightmap: the kinds of "highest block" a column has.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** The highest block that stops movement or holds a fluid, leaves not counted. */
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.m_60819_().m_76178_())
                && !(state.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Whether the state counts as the column's top for this kind. */
        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
