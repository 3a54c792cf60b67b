// Plain stand-in for Minecraft's FluidState: the fluid in a block, if any: which fluid and how much (8 = full).
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(new ResourceLocation("empty"), 0, false);

    private final ResourceLocation fluid;
    private final int amount;
    private final boolean source;

    public FluidState(ResourceLocation fluid, int amount, boolean source) {
        this.fluid = fluid;
        this.amount = amount;
        this.source = source;
    }

    public boolean m_76178_() {
        return amount == 0;
    }

    public boolean m_76170_() {
        return source;
    }

    @Override
    public String toString() {
        return m_76178_() ? "minecraft:empty" : fluid + "[amount=" + amount + (source ? ",source" : "") + "]";
    }
}
