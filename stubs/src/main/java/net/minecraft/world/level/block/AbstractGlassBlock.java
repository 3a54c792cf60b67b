// Plain stand-in for Minecraft's AbstractGlassBlock: a see-through full block such as glass.
package net.minecraft.world.level.block;

public abstract class AbstractGlassBlock extends Block {
    protected AbstractGlassBlock(Properties properties) {
        super(properties);
    }
}
