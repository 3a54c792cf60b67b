// Plain stand-in for Minecraft's MobEffects: the status effects the mod uses.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect f_19610_ = new MobEffect("minecraft:blindness");

    private MobEffects() {
    }
}
