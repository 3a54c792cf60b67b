package com.norvivex.palewatcher.client.sound;

import com.norvivex.palewatcher.registry.ModSounds;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Follows one watcher for as long as it stays in STATE_RUSHING, the same state RushSoundEvents
 * searches for.
 */
public final class RushScreamSound extends AbstractTickableSoundInstance {
    private final PaleWatcherEntity watcher;

    public RushScreamSound(PaleWatcherEntity watcher) {
        super(ModSounds.RUSH_SCREAM.get(), SoundSource.HOSTILE, RandomSource.m_216327_());
        this.watcher = watcher;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 3.2F;
        this.f_119574_ = 0.65F;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        // Set before the first tick so the sound starts where the watcher stands.
        updatePosition();
    }

    @Override
    public void m_7788_() {
        // Must test the same state, STATE_RUSHING, that RushSoundEvents filters on, or the two
        // would disagree about when a scream should exist.
        if (watcher.m_213877_() || watcher.getWatcherState() != PaleWatcherEntity.STATE_RUSHING) {
            m_119609_();
            return;
        }
        updatePosition();
    }

    /**
     * Identity comparison, so a different rushing watcher counts as a new target.
     */
    public boolean matches(PaleWatcherEntity entity) {
        return watcher == entity;
    }

    private void updatePosition() {
        f_119575_ = watcher.m_20185_();
        f_119576_ = watcher.m_20188_();
        f_119577_ = watcher.m_20189_();
    }
}
