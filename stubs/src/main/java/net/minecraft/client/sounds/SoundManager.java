// Plain stand-in for Minecraft's SoundManager: starts and stops the client's sounds and ticks the tickable ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Out;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    /** The sound a mod played in place of the one asked for, so stopping the one asked for stops it. */
    private final Map<SoundInstance, SoundInstance> playedFor = new HashMap<>();

    /** Mods may swap the sound through PlaySoundEvent before it starts. */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance played = event.getSound();
        if (played == null) {
            return;
        }
        playing.add(played);
        playedFor.put(sound, played);
        Out.line("client-sound " + played.m_7904_() + " " + played.getSource().getName() + " volume "
                + Out.num(played.getVolume()) + " pitch " + Out.num(played.getPitch()));
    }

    public void m_120399_(SoundInstance sound) {
        SoundInstance played = playedFor.getOrDefault(sound, sound);
        if (playing.remove(played)) {
            Out.line("client-sound-stop " + played.m_7904_());
        }
    }

    /** Stops every playing sound with the id, of the source if one is given. */
    public void stop(ResourceLocation id, SoundSource source) {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound.m_7904_().equals(id) && (source == null || sound.getSource() == source)) {
                m_120399_(sound);
            }
        }
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(playedFor.getOrDefault(sound, sound));
    }

    /** Ticks each tickable sound; the stopped ones end. A sound that isn't tickable plays out at once. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) {
                    tickable.m_7788_();
                }
                if (tickable.m_7801_()) {
                    m_120399_(sound);
                }
            } else if (!sound.m_7775_() && sound.getSource() != SoundSource.MUSIC) {
                playing.remove(sound);
            }
        }
        playedFor.values().removeIf(sound -> !playing.contains(sound));
    }
}
