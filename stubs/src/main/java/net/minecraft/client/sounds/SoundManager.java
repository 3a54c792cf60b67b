// Plain stand-in for Minecraft's SoundManager: starts and stops the client's sounds and ticks the tickable ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import host.Out;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        playing.add(sound);
        Out.line("client-sound " + sound.m_7904_());
    }

    public void stop(SoundInstance sound) {
        if (playing.remove(sound)) {
            Out.line("client-sound-stop " + sound.m_7904_());
        }
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Ticks each tickable sound; the stopped ones end. A sound that isn't tickable plays out at once. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) {
                    tickable.m_7788_();
                }
                if (tickable.m_7801_()) {
                    stop(sound);
                }
            } else {
                playing.remove(sound);
            }
        }
    }
}
