/*
 * Tests the client's looping rush scream. A PlaySoundEvent listener collects each RushScreamSound
 * the client starts, and each test drives a watcher into state 2 through
 * ClientForgeEventsTest.rushing or the rush command. The tests then check the logged client-sound
 * lines and the client's isActive check. They cover the scream following the watcher for a whole
 * rush, stopping when the watcher is cleared or out of range, restarting on return, and passing to
 * another rushing watcher.
 */
package com.norvivex.palewatcher.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norvivex.palewatcher.client.ClientForgeEventsTest;
import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.norvivex.palewatcher.Scenes;
import host.Host;
import host.Out;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

class RushSoundEventsTest {
    /**
     * The exact log line of a scream starting, with its category, volume and pitch as the client
     * reports them.
     */
    private static final String SCREAM = "client-sound palewatcher:rush_scream hostile volume 3.20 pitch 0.65";
    private static final String SCREAM_STOP = "client-sound-stop palewatcher:rush_scream";

    /** The rush screams the client plays. */
    private final List<SoundInstance> screams = new ArrayList<>();

    /** The meadow, where the client's rush screams are caught as they start. */
    private Host meadow() {
        Host host = Scenes.meadow();
        // Registered on the global bus each time a test builds its scene; JUnit makes a new
        // instance per test, so each test fills its own empty list.
        MinecraftForge.EVENT_BUS.addListener(PlaySoundEvent.class, event -> {
            if (event.getSound() instanceof RushScreamSound) {
                screams.add(event.getSound());
            }
        });
        return host;
    }

    private long playing(Host host) {
        // Counts collected screams that are still active, which shows whether two play at once or
        // none play after a stop.
        return screams.stream().filter(host.client.m_91106_()::isActive).count();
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
        // Each tick of the rush, the scream must be active and its m_7778_ and m_7780_ must match
        // the watcher's m_20189_ and m_20188_, so the sound follows the watcher.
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
        // The stop is not immediate: it appears only after the next tick, once the cleared watcher
        // is gone on the client.
        assertFalse(Out.take().contains(SCREAM_STOP));
        host.tick();
        assertTrue(Out.take().contains(SCREAM_STOP));
        assertFalse(host.client.m_91106_().isActive(screams.get(0)));

        ClientForgeEventsTest.rushing(host);
        assertTrue(Out.take().contains(SCREAM));
        assertTrue(host.client.m_91106_().isActive(screams.get(1)));
    }

    @Test
    void leavingTheRushersRangeStopsItsScreamAndComingBackStartsJustOne() {
        Host host = meadow();
        PaleWatcherEntity watcher = ClientForgeEventsTest.rushing(host);
        Out.take();
        // Moving 100 blocks along x leaves the watcher in state 2, so the stop comes from range
        // alone and not from the rush ending.
        host.teleport(watcher.m_20185_() + 100, 64, watcher.m_20189_(), 0, 0);
        host.tick();
        assertEquals(2, watcher.getWatcherState());
        assertTrue(Out.take().contains(SCREAM_STOP));
        assertFalse(host.client.m_91106_().isActive(screams.get(0)));

        host.teleport(0.5, 64, 0.5, 0, 0);
        host.tick();
        assertEquals(2, watcher.getWatcherState());
        assertTrue(Out.take().contains(SCREAM));
        // Coming back starts one fresh scream rather than doubling the old one.
        assertEquals(1, playing(host));
    }

    @Test
    void whenTheScreamingWatcherGoesAnotherRushingOneGetsItsOwnScreamAtOnce() {
        Host host = meadow();
        host.command("/palewatcher rush");
        PaleWatcherEntity first = host.level.m_6443_(PaleWatcherEntity.class, host.player.m_20191_().m_82400_(64.0),
                entity -> true).get(0);
        // A second watcher in the same scene beside it, as another player's would be.
        PaleWatcherEntity second = ModEntities.PALE_WATCHER.get().m_20615_(host.level);
        second.m_7678_(3.5, 64, -13.5, 0.0F, 0.0F);
        second.forceRushScene(host.player);
        host.level.m_7967_(second);
        host.teleport(0.5, 64, 0.5, 180, 0);
        host.tick();
        host.teleport(0.5, 64, 0.5, 0, 0);
        // Whichever rushes first screams; when the other is found first, its scream takes over.
        for (int tick = 0; tick < 120 && (first.getWatcherState() != 2 || second.getWatcherState() != 2); tick++) {
            host.tick();
            // Even with two watchers rushing at once, at most one scream is active on any tick.
            assertTrue(playing(host) <= 1);
        }
        assertEquals(List.of(2, 2), List.of(first.getWatcherState(), second.getWatcherState()));
        Out.take();

        int before = screams.size();
        // Removing the first watcher must stop its scream and start exactly one for the second
        // within the same tick; the new sound's m_7772_ is then matched against the second
        // watcher's m_20185_.
        first.m_146870_();
        host.tick();
        assertTrue(Out.take().containsAll(List.of(SCREAM, SCREAM_STOP)));
        assertEquals(before + 1, screams.size());
        assertEquals(1, playing(host));
        assertEquals(second.m_20185_(), screams.get(before).m_7772_(), 1e-9);
    }
}
