/*
 * Checks how counted nights drive the horror stage. Tests set the day time directly and then tick,
 * since progression samples the time only every 20 ticks. The stage is read through
 * HorrorProgressionEvents.stage or from the chat line of /horrorprogression status. The cases
 * cover the stage thresholds, nights that are not counted, and the range and permission rules of
 * set and reset.
 */
package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Out;
import org.junit.jupiter.api.Test;

class HorrorProgressionEventsTest {
    private static Host start() {
        Host host = Host.start(2);
        // Discards the start-up output so the status lines are the only ones taken.
        Out.take();
        return host;
    }

    /** Sets the day time, then runs the ticks (progression samples the time every 20). */
    private static void ticksFrom(Host host, long dayTime, int ticks) {
        host.level.setDayTime(dayTime);
        host.tick(ticks);
    }

    @Test
    void eachNightfallAddsANightAndTheStageRisesAtTwoFiveNineAndFourteenNights() {
        Host host = start();
        List<Integer> stages = new ArrayList<>();
        for (long day = 0; day < 14; day++) {
            // A midday sample at 6,000 comes before each night at 14,000, so every night is seen
            // as a new nightfall.
            ticksFrom(host, day * 24_000L + 6_000L, 20);
            // A long night is sampled many times but counts once.
            ticksFrom(host, day * 24_000L + 14_000L, 220);
            stages.add(HorrorProgressionEvents.stage(host.level));
        }
        // Index i holds the stage after i + 1 nights: index 1 (2 nights) first shows 1, index 4 (5
        // nights) shows 2, index 8 (9 nights) shows 3 and index 13 (14 nights) shows 4.
        assertEquals(List.of(0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4), stages);
        Out.take();
        host.command("/horrorprogression status");
        assertEquals(List.of("chat Horror stage 4/4 after 14 nights."), Out.take());
    }

    @Test
    void aNightTheServerStartsInOrThatNobodyIsOnlineForIsNotCounted() {
        Host host = start();
        // The server starts at night (14,000) and reaches day 1's morning at 30,000. The night at
        // 38,000 passes while the player is logged out, and the test logs in again at day 2's
        // morning at 54,000.
        ticksFrom(host, 14_000L, 40);
        ticksFrom(host, 30_000L, 20);
        host.logout();
        ticksFrom(host, 38_000L, 40);
        // With zero ticks this only sets the time, so the login and its 40 ticks all happen by
        // day.
        ticksFrom(host, 54_000L, 0);
        host.login();
        host.tick(40);
        Out.take();
        host.command("/horrorprogression status");
        assertEquals(List.of("chat Horror stage 0/4 after 0 nights."), Out.take());
    }

    @Test
    void statusSetAndResetReadAndMoveTheStage() {
        Host host = start();
        host.command("/horrorprogression status");
        host.command("/horrorprogression set 3");
        host.command("/horrorprogression status");
        host.command("/horrorprogression reset");
        host.command("/horrorprogression status");
        // Setting stage 3 also reports 9 nights, the count at which stage 3 begins.
        assertEquals(List.of("chat Horror stage 0/4 after 0 nights.",
                "chat Horror progression set to stage 3.",
                "chat Horror stage 3/4 after 9 nights.",
                "chat Horror progression reset to stage 0.",
                "chat Horror stage 0/4 after 0 nights."), Out.take());
    }

    @Test
    void setRefusesAStageOutsideZeroToFourAndNeedsPermissionLevelTwo() {
        Host host = start();
        host.command("/horrorprogression set 5");
        // Run with 0 as the second argument, set answers Unknown command, and the status that
        // follows still shows stage 0.
        host.command("/horrorprogression set 1", 0);
        host.command("/horrorprogression status");
        assertEquals(List.of("error Integer must not be more than 4, found 5",
                "error Unknown command",
                "chat Horror stage 0/4 after 0 nights."), Out.take());
    }

    @Test
    void resetDuringANightDoesNotCountThatNight() {
        Host host = start();
        host.level.setDayTime(6_000L);
        // A day sample comes first, so the night that follows would count as a new nightfall if
        // the reset did not stop it.
        host.tick(20);
        host.level.setDayTime(14_000L);
        host.command("/horrorprogression reset");
        host.tick(40);
        Out.take();
        host.command("/horrorprogression status");
        assertEquals(List.of("chat Horror stage 0/4 after 0 nights."), Out.take());
    }
}
