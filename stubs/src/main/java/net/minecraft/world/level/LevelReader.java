// Plain stand-in for Minecraft's LevelReader: a readable level, what a block asks when it checks where it stands.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
