// Plain stand-in for Minecraft's DoubleBlockHalf: the two halves of a two-block-tall block such as a door.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
