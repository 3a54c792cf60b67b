package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;
import host.Out;
import org.junit.jupiter.api.Test;

class EmergencyBroadcastEventsTest {
    private static final long DAY = 24_000L;

    /** Runs each night from nightfall until the tick a broadcast is sent; returns the lines of that tick. */
    private static List<String> nightsUntilBroadcast(Host host, long firstDay, int nights) {
        for (long day = firstDay; day < firstDay + nights; day++) {
            host.level.setDayTime(day * DAY + 13_000L);
            for (int tick = 0; tick < 2_440; tick++) {
                host.tick();
                List<String> lines = Out.take();
                if (lines.stream().anyMatch(line -> line.startsWith("packet"))) {
                    return lines;
                }
            }
        }
        return List.of();
    }

    @Test
    void aNightFromDayTwoOnBringsABroadcastThatPlaysAndDrawsForItsDuration() {
        Host host = Host.start(5);
        List<String> lines = nightsUntilBroadcast(host, 2, 20);
        assertEquals("packet EmergencyBroadcastPacket to Dev", lines.get(lines.size() - 3));
        assertTrue(lines.get(lines.size() - 1).matches("client-sound palewatcher:emergency_broadcast_[1-4] .*"));

        host.frame();
        assertTrue(Out.take().stream().anyMatch(line -> line.endsWith("CIVIL SIGNAL 07")));
        host.tick(100);
        host.frame();
        List<String> draws = Out.take();
        assertTrue(draws.stream().anyMatch(line -> line.endsWith("EMERGENCY BROADCAST SYSTEM")));
        assertTrue(draws.stream().anyMatch(line -> line.endsWith("LOCAL AUTHORITY // SIGNAL 07")));
        // A second broadcast while this one runs neither plays nor starts it over.
        host.command("/palewatcher broadcast");
        assertEquals(List.of("packet EmergencyBroadcastPacket to Dev", "chat Emergency transmission forced."), Out.take());
        host.tick(208);
        host.frame();
        assertTrue(Out.take().stream().anyMatch(line -> line.endsWith("CIVIL SIGNAL 07")));
        host.tick();
        host.frame();
        assertEquals(List.of(), Out.take());
    }

    @Test
    void nothingIsSentBeforeDayTwoOrByDay() {
        Host host = Host.start(5);
        // Ten nights before day 2 (a day time below zero counts back from day 0), then the dawns and mornings of ten
        // later days: a broadcast rolled on any of them would be sent within the ticks each runs.
        assertEquals(List.of(), nightsUntilBroadcast(host, -8, 10));
        for (long day = 40; day < 50; day++) {
            host.level.setDayTime(day * DAY + 22_500L);
            host.tick(2_440);
        }
        assertFalse(Out.take().stream().anyMatch(line -> line.startsWith("packet")));
    }
}
