// Plain stand-in for Minecraft's Path: where a navigation leads its mob; the stand-in's paths are straight lines,
// so a path is its end block and how close the mob must come to it.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    private final BlockPos target;
    private final int accuracy;

    public Path(BlockPos target, int accuracy) {
        this.target = target;
        this.accuracy = accuracy;
    }

    public BlockPos getTarget() {
        return target;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
