package com.norvivex.palewatcher.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norvivex.palewatcher.client.ClientForgeEventsTest;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.norvivex.palewatcher.Scenes;
import host.Host;
import host.Out;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class RushSoundEventsTest {
    private static final String SCREAM = "client-sound palewatcher:rush_scream hostile volume 3.20 pitch 0.65";
    private static final String SCREAM_STOP = "client-sound-stop palewatcher:rush_scream";

    /** The rush screams the client plays. */
    private final List<SoundInstance> screams = new ArrayList<>();

    /** The meadow, where the client's rush screams are caught as they start. */
    private Host meadow() {
        Host host = Scenes.meadow();
        MinecraftForge.EVENT_BUS.addListener(PlaySoundEvent.class, event -> {
            if (event.getSound() instanceof RushScreamSound) {
                screams.add(event.getSound());
            }
        });
        return host;
    }

    @Test
    void theScreamLoopsAtTheRushingWatcherForTheWholeRushAndStopsAfter() {
        Host host = meadow();
        PaleWatcherEntity watcher = ClientForgeEventsTest.rushing(host);
        // One scream, from the tick the rush begins.
        assertEquals(List.of(SCREAM), Out.take().stream().filter(line -> line.startsWith("client-sound")).toList());
        SoundInstance scream = screams.get(0);
        assertTrue(scream.m_7775_());

        List<String> lines = new ArrayList<>();
        while (watcher.getWatcherState() == 2 && !watcher.m_213877_()) {
            assertTrue(host.client.m_91106_().isActive(scream));
            assertEquals(watcher.m_20189_(), scream.m_7778_(), 1e-9);
            assertEquals(watcher.m_20188_(), scream.m_7780_(), 1e-9);
            host.tick();
            lines.addAll(Out.take());
        }
        assertEquals(List.of(SCREAM_STOP), lines.stream().filter(line -> line.startsWith("client-sound")).toList());
        assertFalse(host.client.m_91106_().isActive(scream));
        assertEquals(1, screams.size());
    }

    @Test
    void aWatcherClearedMidRushStopsItsScreamAndTheNextRushScreamsAgain() {
        Host host = meadow();
        ClientForgeEventsTest.rushing(host);
        host.command("/palewatcher clear");
        assertFalse(Out.take().contains(SCREAM_STOP));
        host.tick();
        assertTrue(Out.take().contains(SCREAM_STOP));
        assertFalse(host.client.m_91106_().isActive(screams.get(0)));

        ClientForgeEventsTest.rushing(host);
        assertTrue(Out.take().contains(SCREAM));
        assertTrue(host.client.m_91106_().isActive(screams.get(1)));
    }
}
