// Plain stand-in for Minecraft's SoundType: the sounds a block makes when broken, stepped on and hit, with their
// volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Unlike Minecraft's, which also keeps place and fall sounds, this stub keeps only the break, step
 * and hit sounds.
 */
public class SoundType {
    public static final SoundType f_56736_ = of("wood", 1.0F, 1.0F);
    public static final SoundType STONE = of("stone", 1.0F, 1.0F);
    public static final SoundType GRAVEL = of("gravel", 1.0F, 1.0F);
    public static final SoundType GRASS = of("grass", 1.0F, 1.0F);
    public static final SoundType GLASS = of("glass", 1.0F, 1.0F);
    public static final SoundType METAL = of("metal", 1.0F, 1.5F);
    public static final SoundType NETHERRACK = of("netherrack", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE = of("deepslate", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE_BRICKS = of("deepslate_bricks", 1.0F, 1.0F);
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F, sound("intentionally_empty"),
            sound("intentionally_empty"), sound("intentionally_empty"));

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent hitSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent hitSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.hitSound = hitSound;
    }

    /** The sounds block.<material>.break, .step and .hit. */
    private static SoundType of(String material, float volume, float pitch) {
        String prefix = "block." + material + ".";
        return new SoundType(volume, pitch, sound(prefix + "break"), sound(prefix + "step"), sound(prefix + "hit"));
    }

    private static SoundEvent sound(String id) {
        return SoundEvent.m_262824_(new ResourceLocation(id));
    }

    public float m_56773_() {
        return volume;
    }

    public float m_56774_() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent m_56776_() {
        return stepSound;
    }

    public SoundEvent m_56778_() {
        return hitSound;
    }
}
