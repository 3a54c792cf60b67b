package com.norvivex.palewatcher.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norvivex.palewatcher.network.ModNetwork;

import host.Host;
import host.Out;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class DistortedMusicSoundTest {
    @Test
    void theGameMusicPlaysDistortedWithinItsBoundsUntilABroadcastStopsIt() {
        Host host = Host.start(4);
        List<SoundInstance> played = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(PlaySoundEvent.class, event -> played.add(event.getSound()));
        host.logout();
        host.login();
        SoundInstance music = played.get(0);
        assertInstanceOf(DistortedMusicSound.class, music);

        for (int tick = 0; tick < 600; tick++) {
            host.tick();
            assertTrue(music.getPitch() >= 0.5F && music.getPitch() <= 0.67F, "pitch " + music.getPitch());
            assertTrue(music.getVolume() >= 0.22F && music.getVolume() <= 0.94F, "volume " + music.getVolume());
        }
        assertTrue(host.client.m_91106_().isActive(music));

        Out.take();
        ModNetwork.sendEmergencyBroadcast(host.player, 0);
        assertTrue(Out.take().contains("client-sound-stop minecraft:music.game"));
        assertFalse(host.client.m_91106_().isActive(music));
    }
}
