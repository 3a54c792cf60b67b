// Plain stand-in for Minecraft's MusicManager: the client's current music track.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class MusicManager {
    /** The overworld's game music. */
    public static final SoundEvent GAME_MUSIC = SoundEvent.m_262824_(new ResourceLocation("music.game"));

    private final SoundManager soundManager;
    private SoundInstance currentMusic;

    public MusicManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /**
     * Takes a bare sound event, where Minecraft's startPlaying takes a Music.
     */
    public void startPlaying(SoundEvent music) {
        m_120186_();
        currentMusic = SimpleSoundInstance.forMusic(music);
        soundManager.m_120367_(currentMusic);
    }

    public void m_120186_() {
        if (currentMusic != null) {
            soundManager.m_120399_(currentMusic);
            currentMusic = null;
        }
    }
}
