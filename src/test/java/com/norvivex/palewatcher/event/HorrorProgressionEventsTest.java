package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import host.Host;
import host.Out;
import org.junit.jupiter.api.Test;

class HorrorProgressionEventsTest {
    private static Host start() {
        Host host = Host.start(2);
        Out.take();
        return host;
    }

    @Test
    void statusSetAndResetReadAndMoveTheStage() {
        Host host = start();
        host.command("/horrorprogression status");
        host.command("/horrorprogression set 3");
        host.command("/horrorprogression status");
        host.command("/horrorprogression reset");
        host.command("/horrorprogression status");
        assertEquals(List.of("chat Horror stage 0/4 after 0 nights.",
                "chat Horror progression set to stage 3.",
                "chat Horror stage 3/4 after 9 nights.",
                "chat Horror progression reset to stage 0.",
                "chat Horror stage 0/4 after 0 nights."), Out.take());
    }

    @Test
    void setRefusesAStageOutsideZeroToFourAndNeedsPermissionLevelTwo() {
        Host host = start();
        host.command("/horrorprogression set 4");
        host.command("/horrorprogression set 5");
        host.command("/horrorprogression set 1", 0);
        host.command("/horrorprogression status");
        assertEquals(List.of("chat Horror progression set to stage 4.",
                "error Integer must not be more than 4, found 5",
                "error Unknown command",
                "chat Horror stage 4/4 after 14 nights."), Out.take());
    }

    @Test
    void resetDuringANightDoesNotCountThatNight() {
        Host host = start();
        host.level.setDayTime(6_000L);
        host.tick(20);
        host.level.setDayTime(14_000L);
        host.command("/horrorprogression reset");
        host.tick(40);
        Out.take();
        host.command("/horrorprogression status");
        assertEquals(List.of("chat Horror stage 0/4 after 0 nights."), Out.take());
    }
}
