// Plain stand-in for Minecraft's DoorHingeSide: the side a door hangs on.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
    LEFT,
    RIGHT
}
