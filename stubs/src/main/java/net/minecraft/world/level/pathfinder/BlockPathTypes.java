// Plain stand-in for Minecraft's BlockPathTypes: kinds of spot a path may cross, each with a cost a mob can change.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    WATER,
    WATER_BORDER
}
