// Plain stand-in for Minecraft's SoundEvents: the vanilla sounds the mod names, filled into the sound registry.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class SoundEvents {
    public static final SoundEvent f_11747_ = register("block.chest.close");
    public static final SoundEvent f_11749_ = register("block.chest.open");
    public static final SoundEvent f_12626_ = register("block.wooden_door.close");
    public static final SoundEvent f_12627_ = register("block.wooden_door.open");
    public static final SoundEvent f_11880_ = register("entity.elder_guardian.curse");
    public static final SoundEvent f_215771_ = register("entity.warden.sonic_boom");
    public static final SoundEvent f_11985_ = register("block.glass.hit");
    public static final SoundEvent f_11986_ = register("block.glass.place");
    public static final SoundEvent f_12599_ = register("entity.zombie.attack_wooden_door");

    /** The vanilla sounds the mod looks up by name in the registry. */
    private static final String[] BY_NAME = {
            "block.stone.break", "block.deepslate.break", "block.gravel.break", "block.wood.break", "item.bucket.empty",
            "block.water.ambient", "block.furnace.fire_crackle", "block.campfire.crackle", "block.iron_door.open"
    };

    static {
        // Only these sounds are registered here, unlike Minecraft, whose SoundEvents registers
        // every vanilla sound.
        for (String name : BY_NAME) {
            register(name);
        }
    }

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        SoundEvent sound = SoundEvent.m_262824_(new ResourceLocation(name));
        ForgeRegistries.SOUND_EVENTS.register(sound.getLocation(), sound);
        return sound;
    }
}
