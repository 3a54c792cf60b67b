/*
 * Wraps an existing sound instance as a music-channel sound that copies its settings. On every
 * update it rewrites two fields so playback wavers and briefly dips.
 */
package com.norvivex.palewatcher.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

final class DistortedMusicSound extends AbstractTickableSoundInstance {
    private final float basePitch;
    private final int seed;
    private int age;

    DistortedMusicSound(SoundInstance source) {
        super(SoundEvent.m_262824_(source.m_7904_()), SoundSource.MUSIC, RandomSource.m_216327_());
        this.seed = source.m_7904_().hashCode();
        // Spreads instances over seven steps, so each sound gets its own base. For example,
        // floorMod(seed, 7) = 3 gives 0.52 + 0.036 = 0.556. floorMod keeps negative hash codes in
        // range.
        this.basePitch = 0.52F + Math.floorMod(seed, 7) * 0.012F;
        this.f_119578_ = source.m_7775_();
        this.f_119579_ = source.m_7766_();
        this.f_119580_ = source.m_7438_();
        this.f_119575_ = source.m_7772_();
        this.f_119576_ = source.m_7780_();
        this.f_119577_ = source.m_7778_();
        this.f_119582_ = source.m_7796_();
        this.f_119574_ = basePitch;
        this.f_119573_ = 0.86F;
    }

    @Override
    public void m_7788_() {
        this.age++;
        float pitchWander = Mth.m_14031_((age + seed) * 0.028F) * 0.055F;
        float microDrift = Mth.m_14031_((age - seed) * 0.41F) * 0.018F;
        // Two m_14031_ terms at rates 0.028 and 0.41 are added to basePitch before the bounds 0.5
        // and 0.67 apply.
        this.f_119574_ = Mth.m_14036_(basePitch + pitchWander + microDrift, 0.5F, 0.67F);

        float tremolo = 0.82F + Mth.m_14031_((age + seed) * 0.095F) * 0.11F;
        // For 5 of every 197 updates, offset by seed, the level is multiplied by 0.38.
        float dropout = Math.floorMod(age + seed, 197) < 5 ? 0.38F : 1.0F;
        this.f_119573_ = Mth.m_14036_(tremolo * dropout, 0.22F, 0.94F);
    }
}
