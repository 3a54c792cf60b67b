// Plain stand-in for Minecraft's SimpleSoundInstance: a sound played once as it is.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, boolean relative,
                                SoundInstance.Attenuation attenuation) {
        super(sound, source, RandomSource.m_216327_());
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119582_ = relative;
        this.f_119580_ = attenuation;
    }

    /** A music track: heard at the listener, once through. */
    public static SimpleSoundInstance forMusic(SoundEvent sound) {
        return new SimpleSoundInstance(sound, SoundSource.MUSIC, 1.0F, 1.0F, true, SoundInstance.Attenuation.NONE);
    }

    /** A sound heard at the listener, not from a place in the world. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, true, SoundInstance.Attenuation.NONE);
    }
}
