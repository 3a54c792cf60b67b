package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CeilingWatcherEventsTest {
    private static final long NIGHT = 37_000L;
    private static final long SEED_ENV = 5;
    private static final long SEED_MODE = 19;
    private static final String SPAWN = "spawn palewatcher:ceiling_watcher #\\d+ at -1.50 69.00 -1.50";
    private static final String BREATH = "sound palewatcher:behind_breath ambient at -2 69 -2 volume 0.22 pitch 0.76";

    private Host host;

    /** The player leaves as a stopping server makes them, so the next world's player starts a fresh schedule. */
    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Deep ground and a closed 7x7 plank room (floor y 63, roof y 69, inside -2..2) with the player in its middle,
     * looking south, at the given day time.
     */
    private void room(long seed, long dayTime) {
        host = Host.start(seed);
        host.fill(new BlockPos(-12, 56, -12), new BlockPos(12, 62, 12), "stone");
        host.fill(new BlockPos(-3, 63, -3), new BlockPos(3, 69, 3), "oak_planks");
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 68, 2), "air");
        host.teleport(0.5, 64, 0.5, 0, 0);
        host.level.setDayTime(dayTime);
        Out.take();
    }

    /** The lines printed since the last call that tell of a ceiling watcher: its spawn, breath, smoke and removal. */
    private static List<String> watcherLines() {
        return Out.take().stream().filter(line -> line.contains("ceiling_watcher") || line.contains("behind_breath")
                || line.startsWith("particles minecraft:large_smoke") || line.startsWith("particles minecraft:smoke")).toList();
    }

    /** Ticks until a ceiling watcher's line comes or the ticks run out; returns that tick's lines (none if none came). */
    private List<String> ticksUntilWatcher(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            host.tick();
            List<String> lines = watcherLines();
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return List.of();
    }

    /** Within the ticks a watcher spawns on the ceiling in the room's north-west corner, behind the player. */
    private void assertSpawnsWithin(int ticks) {
        List<String> spawn = ticksUntilWatcher(ticks);
        assertEquals(1, spawn.size(), spawn.toString());
        assertTrue(spawn.get(0).matches(SPAWN), spawn.get(0));
    }

    private static void assertLeavesInSmoke(List<String> lines) {
        assertEquals(3, lines.size(), lines.toString());
        assertEquals("particles minecraft:large_smoke at -1.50 68.75 -1.50 x18", lines.get(0));
        assertEquals("particles minecraft:smoke at -1.50 67.85 -1.50 x12", lines.get(1));
        assertTrue(lines.get(2).matches("remove palewatcher:ceiling_watcher #\\d+"), lines.get(2));
    }

    @Test
    void atNightInADarkClosedRoomAWatcherHangsBehindThePlayerBreathesAndLeavesOnceSeen() {
        room(32, NIGHT);
        // The first try comes 2 to 4 minutes after the player is first seen.
        assertSpawnsWithin(4_860);
        host.tick(10);
        assertEquals(List.of(BREATH), watcherLines());

        // The player turns round and up to it: while looked at, it stays.
        host.teleport(0.5, 64, 0.5, 135, -45);
        host.tick(20);
        assertEquals(List.of(), watcherLines());
        // Five ticks after the player looks away it is gone.
        host.teleport(0.5, 64, 0.5, 0, 0);
        host.tick(4);
        assertEquals(List.of(), watcherLines());
        host.tick();
        assertLeavesInSmoke(watcherLines());
    }

    @Test
    void noneByDayNorInALitRoomNorUnderAGlassRoofTillTheRoomIsDarkAndRoofedAtNight() {
        room(SEED_ENV, 30_000L);
        // While the scene doesn't fit, each next try comes 500 ticks after the last.
        assertEquals(List.of(), ticksUntilWatcher(4_860));
        host.level.setDayTime(NIGHT);
        // A torch in the corner lights the player's head to 9.
        host.setBlock(new BlockPos(2, 64, 2), "torch");
        assertEquals(List.of(), ticksUntilWatcher(500));
        host.setBlock(new BlockPos(2, 64, 2), "air");
        host.fill(new BlockPos(-3, 69, -3), new BlockPos(3, 69, 3), "glass");
        assertEquals(List.of(), ticksUntilWatcher(500));
        host.fill(new BlockPos(-3, 69, -3), new BlockPos(3, 69, 3), "oak_planks");
        assertSpawnsWithin(500);
    }

    @Test
    void noneForACreativeOrSpectatorPlayerTillThePlayerIsInAdventure() {
        room(SEED_MODE, NIGHT);
        host.gameMode(GameType.CREATIVE);
        assertEquals(List.of(), ticksUntilWatcher(4_860));
        host.gameMode(GameType.SPECTATOR);
        assertEquals(List.of(), ticksUntilWatcher(500));
        host.gameMode(GameType.ADVENTURE);
        assertSpawnsWithin(500);
    }

    @Test
    void aGlanceInItsFirstTicksOrALookThroughAWallIsNoSightingSoItBreathesThriceAndStaysItsTenSeconds() {
        room(3, NIGHT);
        host.command("/palewatcher ceiling");
        assertTrue(watcherLines().get(0).matches(SPAWN));
        // A look in its first 7 ticks doesn't count, so looking away again doesn't send it off 5 ticks later.
        host.teleport(0.5, 64, 0.5, 135, -45);
        host.tick(7);
        host.teleport(0.5, 64, 0.5, 0, 0);
        host.tick(5);
        assertEquals(List.of(BREATH), watcherLines());
        // From beyond the east wall the player looks straight at it, then turns away.
        host.teleport(6.5, 64, -1.5, 90, -21);
        host.tick(20);
        host.teleport(6.5, 64, -1.5, -90, 0);
        host.tick(167);
        assertEquals(List.of(BREATH, BREATH), watcherLines());
        host.tick();
        assertLeavesInSmoke(watcherLines());
    }

    @Test
    void itLeavesAtOnceWhenItsPlayerIsGone() {
        room(3, NIGHT);
        host.command("/palewatcher ceiling");
        Out.take();
        host.logout();
        host.tick();
        assertLeavesInSmoke(watcherLines());
    }
}
