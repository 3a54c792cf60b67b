// Plain stand-in for Minecraft's SoundInstance: one playing of a sound, with where and how it plays.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation m_7904_();

    SoundSource getSource();

    boolean m_7775_();

    int m_7766_();

    float getVolume();

    float getPitch();

    Attenuation m_7438_();

    double m_7772_();

    double m_7780_();

    double m_7778_();

    boolean m_7796_();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
