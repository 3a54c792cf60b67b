/*
 * Checks that the game music started after a relog is wrapped in DistortedMusicSound, then samples
 * its pitch and volume for 600 ticks to confirm the slowed pitch, the periodic volume dropouts and
 * that the sound is still playing at the end.
 */
package com.norvivex.palewatcher.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class DistortedMusicSoundTest {
    @Test
    void theGameMusicPlaysSlowedWithItsVolumeDroppingOut() {
        Host host = Host.start(4);
        List<SoundInstance> played = new ArrayList<>();
        // The listener records every sound the client plays; the test treats the first one heard
        // after logging back in as the music.
        MinecraftForge.EVENT_BUS.addListener(PlaySoundEvent.class, event -> played.add(event.getSound()));
        host.logout();
        host.login();
        SoundInstance music = played.get(0);
        assertInstanceOf(DistortedMusicSound.class, music);

        List<Integer> dropped = new ArrayList<>();
        for (int tick = 1; tick <= 600; tick++) {
            host.tick();
            // Slowed to the game music's base pitch, 0.532, with at most 0.073 of wander either side.
            assertEquals(0.532F, music.getPitch(), 0.073F);
            if (music.getVolume() < 0.4F) {
                dropped.add(tick);
            }
        }
        // The volume drops out for 5 ticks in every 197.
        List<Integer> expected = new ArrayList<>();
        // Builds the expected dropout ticks from the first one observed, in runs of 5 every 197
        // ticks: a first dropout at tick 40 gives 40 to 44, 237 to 241 and 434 to 438.
        for (int start = dropped.get(0); start <= 600; start += 197) {
            for (int tick = start; tick < start + 5; tick++) {
                expected.add(tick);
            }
        }
        assertEquals(expected, dropped);
        assertTrue(host.client.m_91106_().isActive(music));
    }
}
