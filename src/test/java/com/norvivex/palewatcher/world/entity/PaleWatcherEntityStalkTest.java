package com.norvivex.palewatcher.world.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norvivex.palewatcher.Scenes;

import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A watcher's life on the server, tick by tick: hidden until out of view, peeking from cover, retreating and vanishing
 * once seen and left, and the look-behind scare. "Seen" is the player's look within about 44 degrees of the watcher
 * with a clear line (air or glass) to it; "out of view" is the watcher behind the player, or for a tree peek its whole
 * model outside the player's view. Goal-driven steps run on every other tick (which ones depends on the entity id),
 * so their timings are checked give or take a tick.
 */
class PaleWatcherEntityStalkTest {
    private static final String LAST_DAILY_STALK = "palewatcher:last_daily_stalk_v2";

    /** Grass over dirt (top at y 69) from -24 to 24; the player stands at 0.5 70 0.5 facing south (+z). */
    private static Host meadow() {
        Host host = Host.start(7);
        host.fill(new BlockPos(-24, 62, -24), new BlockPos(24, 68, 24), "dirt");
        host.fill(new BlockPos(-24, 69, -24), new BlockPos(24, 69, 24), "grass_block");
        host.teleport(0.5, 70, 0.5, 0, 0);
        Out.take();
        return host;
    }

    /** An oak 8 blocks ahead of the player: logs 0 70..74 8 under a crown of leaves; it hides the spot 0 70 9. */
    private static Host meadowWithTree() {
        Host host = meadow();
        host.fill(new BlockPos(-2, 73, 6), new BlockPos(2, 74, 10), "oak_leaves");
        host.fill(new BlockPos(0, 70, 8), new BlockPos(0, 74, 8), "oak_log");
        Out.take();
        return host;
    }

    /**
     * Day 2 at 6000 after two nights: a daily stalk is owed, and the spawner's next attempt comes two seconds on. Ticks
     * until the watcher is spawned, hidden, and returns it.
     */
    private static PaleWatcherEntity spawnDailyStalker(Host host) {
        host.level.setDayTime(30000);
        host.command("/horrorprogression set 1");
        for (int tick = 0; tick < 700 && watchers(host).isEmpty(); tick++) {
            host.tick();
        }
        assertEquals(1, watchers(host).size());
        PaleWatcherEntity watcher = watchers(host).get(0);
        assertTrue(Out.take().stream().anyMatch(line -> line.startsWith("spawn palewatcher:pale_watcher")));
        assertTrue(watcher.m_20145_());
        return watcher;
    }

    private static List<PaleWatcherEntity> watchers(Host host) {
        return host.level.m_6443_(PaleWatcherEntity.class, host.player.m_20191_().m_82400_(64.0D), watcher -> true);
    }

    /** The player turns to the yaw, where it stands. */
    private static void look(Host host, float yaw) {
        host.teleport(host.player.m_20185_(), host.player.m_20186_(), host.player.m_20189_(), yaw, 0.0F);
    }

    /** The yaw at which the player faces the watcher (yaw 0 looks along +z, 90 along -x). */
    private static float yawToward(Host host, PaleWatcherEntity watcher) {
        Vec3 to = watcher.m_20182_().m_82546_(host.player.m_20182_());
        return (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
    }

    /** Runs the scene command and gives the watcher it made. */
    private static PaleWatcherEntity callUp(Host host, String command) {
        host.command(command);
        return watchers(host).get(0);
    }

    private static String removeLine(PaleWatcherEntity watcher) {
        return "remove palewatcher:pale_watcher #" + watcher.m_19879_();
    }

    /** Ticks until the watcher is removed (at most the limit) and gives the number of ticks it took. */
    private static int ticksUntilRemoved(Host host, PaleWatcherEntity watcher, int limit) {
        int ticks = 0;
        while (watcher.m_6084_() && ticks < limit) {
            host.tick();
            ticks++;
        }
        assertFalse(watcher.m_6084_());
        return ticks;
    }

    // Hidden until out of view, then peeking from cover.

    @Test
    void aSpawnedStalkerWaitsHiddenBehindTheTreeUntilThePlayerLooksAwayThenPeeks() {
        Host host = meadowWithTree();
        PaleWatcherEntity watcher = spawnDailyStalker(host);
        assertEquals(new Vec3(0.5, 70.0, 9.5), watcher.m_20182_());

        host.tick(100);
        assertTrue(watcher.m_20145_());
        assertEquals(0L, host.player.getPersistentData().m_128454_(LAST_DAILY_STALK));

        // Looking sideways puts the whole tree peek out of view: five such ticks in a row reveal it.
        look(host, 90.0F);
        host.tick(4);
        assertTrue(watcher.m_20145_());
        host.tick();
        assertFalse(watcher.m_20145_());
        assertEquals(PaleWatcherEntity.STATE_PEEKING, watcher.getWatcherState());
        assertTrue(watcher.isTreePeekVisual() && watcher.isHeadOnlyPeek() && !watcher.isForcedSceneVisual());
        // The daily stalk counts as done (day 2) once the watcher has shown itself.
        assertEquals(2L, host.player.getPersistentData().m_128454_(LAST_DAILY_STALK));
        assertEquals(List.of(), Out.take());
    }

    @Test
    void aGlanceBackStartsTheCountOfTicksOutOfViewAgain() {
        Host host = meadowWithTree();
        PaleWatcherEntity watcher = spawnDailyStalker(host);
        host.tick(20);
        look(host, 90.0F);
        host.tick(4);
        look(host, 0.0F);
        host.tick();
        look(host, 90.0F);
        host.tick(4);
        assertTrue(watcher.m_20145_());
        host.tick();
        assertFalse(watcher.m_20145_());
    }

    @Test
    void withoutCoverTheHiddenStalkerWaitsUntilItIsBehindThePlayer() {
        Host host = meadow();
        PaleWatcherEntity watcher = spawnDailyStalker(host);
        float toward = yawToward(host, watcher);

        // Side on, the player doesn't see it, but it isn't behind either.
        look(host, toward + 90.0F);
        host.tick(60);
        assertTrue(watcher.m_20145_());

        look(host, toward + 180.0F);
        host.tick(4);
        assertTrue(watcher.m_20145_());
        host.tick();
        assertFalse(watcher.m_20145_());
        assertEquals(PaleWatcherEntity.STATE_STALKING, watcher.getWatcherState());
    }

    @Test
    void aHiddenStalkerGivesUpWhenNeverOutOfViewOrNoLongerBehindTheTrunk() {
        // Watched the whole time: the wait ends 240 ticks after the spawn, without the watcher ever showing.
        Host host = meadowWithTree();
        PaleWatcherEntity watcher = spawnDailyStalker(host);
        host.tick(240);
        assertTrue(watcher.m_6084_() && watcher.m_20145_());
        host.tick();
        assertFalse(watcher.m_6084_());
        assertTrue(watcher.m_20145_());
        assertTrue(Out.take().contains(removeLine(watcher)));

        // Stepping aside so the trunk no longer hides the spot: once the first wait is over, it leaves unseen.
        host = meadowWithTree();
        watcher = spawnDailyStalker(host);
        host.teleport(12.5, 70, 0.5, 180.0F, 0.0F);
        host.tick(10);
        assertTrue(watcher.m_6084_());
        host.tick();
        assertFalse(watcher.m_6084_());
        assertTrue(watcher.m_20145_());
        assertEquals(0L, host.player.getPersistentData().m_128454_(LAST_DAILY_STALK));
    }

    // Retreating and vanishing after it was seen and then left out of view.
    /**
     * A stone cave (floor y 51) with a pillar at 0 52..55 8, which hides a cave-wall peek at 0 52 9; the player stands
     * at z on the middle line, facing south.
     */
    private static Host caveWallPeek(double playerZ) {
        Host host = Host.start(7);
        host.fill(new BlockPos(-10, 50, -10), new BlockPos(10, 57, 20), "stone");
        host.fill(new BlockPos(-8, 52, -8), new BlockPos(8, 55, 18), "air");
        host.fill(new BlockPos(0, 52, 8), new BlockPos(0, 55, 8), "stone");
        host.teleport(0.5, 52, playerZ, 0.0F, 0.0F);
        return host;
    }

    @Test
    void aWatcherSeenAtTheWindowRetreatsAndVanishesOnceLeftOutOfView() {
        Host host = Scenes.houseWithWindow();
        PaleWatcherEntity watcher = callUp(host, "/palewatcher window");
        host.tick(30);
        assertEquals(1, watcher.getCoverVisualStage());
        Out.take();

        look(host, 90.0F);
        host.tick();
        assertEquals(3, watcher.getCoverVisualStage());
        assertTrue(watcher.isFastCoverRetreat());
        host.tick(12);
        assertEquals(4, watcher.getCoverVisualStage());
        assertTrue(watcher.isCoverHidden());
        host.tick(9);
        assertTrue(watcher.m_6084_());
        host.tick();
        assertEquals(List.of(removeLine(watcher)), Out.take());
    }

    @Test
    void anUnwatchedPeekRetreatsSlowlyWhenItsTimeRunsOut() {
        // A window peek holds 200 ticks, then backs off in 18 and hides for 10.
        Host host = Scenes.houseWithWindow();
        look(host, 90.0F);
        PaleWatcherEntity watcher = callUp(host, "/palewatcher window");
        host.tick(199);
        assertEquals(1, watcher.getCoverVisualStage());
        host.tick();
        assertEquals(3, watcher.getCoverVisualStage());
        assertFalse(watcher.isFastCoverRetreat());
        host.tick(18);
        assertEquals(4, watcher.getCoverVisualStage());
        assertEquals(10, ticksUntilRemoved(host, watcher, 20));

        // A side peek from a cave wall, which the player can't see through, holds 300 and backs off in 23.
        host = caveWallPeek(0.5);
        watcher = callUp(host, "/palewatcher cavepeek");
        host.tick(299);
        assertEquals(1, watcher.getCoverVisualStage());
        host.tick();
        assertEquals(3, watcher.getCoverVisualStage());
        host.tick(23);
        assertEquals(4, watcher.getCoverVisualStage());
        assertEquals(10, ticksUntilRemoved(host, watcher, 20));
    }

    @Test
    void aStalkerInTheOpenVanishesOnlyOnceSeenThroughClearAirOrGlass() {
        Host host = meadow();
        PaleWatcherEntity watcher = spawnDailyStalker(host);
        // It spawned behind the player, so it shows itself once the first wait is over.
        host.tick(15);
        assertFalse(watcher.m_20145_());
        float toward = yawToward(host, watcher);
        BlockPos feet = watcher.m_20183_();

        // Walled in by stone, facing it is not seeing it: turning away afterwards changes nothing.
        host.fill(feet.m_7918_(-2, 0, -2), feet.m_7918_(2, 3, 2), "stone");
        host.fill(feet.m_7918_(-1, 0, -1), feet.m_7918_(1, 3, 1), "air");
        look(host, toward);
        host.tick(20);
        look(host, toward + 180.0F);
        host.tick(40);
        assertTrue(watcher.m_6084_());

        // Through glass it is seen; left out of view, it goes without a trace after nine of its own (every other) ticks.
        host.fill(feet.m_7918_(-2, 0, -2), feet.m_7918_(2, 3, 2), "glass");
        host.fill(feet.m_7918_(-1, 0, -1), feet.m_7918_(1, 3, 1), "air");
        look(host, toward);
        host.tick(20);
        look(host, toward + 180.0F);
        Out.take();
        host.tick(16);
        assertTrue(watcher.m_6084_());
        host.tick(2);
        assertEquals(List.of(removeLine(watcher)), Out.take());
    }

    @Test
    void comingCloseToAPeekingWatcherDrivesItBack() {
        // Within 6 blocks of a spawned tree peek: it backs off fast and goes in black smoke.
        Host host = meadowWithTree();
        PaleWatcherEntity watcher = spawnDailyStalker(host);
        look(host, 90.0F);
        host.tick(15);
        assertFalse(watcher.m_20145_());
        host.teleport(0.5, 70, 4.0, 0.0F, 0.0F);
        host.tick(2);
        assertEquals(3, watcher.getCoverVisualStage());
        assertTrue(watcher.isFastCoverRetreat());
        Out.take();
        int ticks = ticksUntilRemoved(host, watcher, 80);
        assertTrue(ticks >= 51 && ticks <= 54, "removed after " + ticks);
        List<String> lines = Out.take();
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("particles minecraft:squid_ink at 0.50 71.10 9.50 x38"), lines.get(0));
        assertTrue(lines.get(1).startsWith("particles minecraft:large_smoke at 0.50 71.10 9.50 x28"), lines.get(1));
        assertEquals(removeLine(watcher), lines.get(2));

        // A forced cave-wall peek lets the player come close for its first 62 ticks, then backs off fast.
        host = caveWallPeek(4.0);
        watcher = callUp(host, "/palewatcher cavepeek");
        host.tick(61);
        assertEquals(1, watcher.getCoverVisualStage());
        host.tick();
        assertEquals(3, watcher.getCoverVisualStage());
        assertTrue(watcher.isFastCoverRetreat());
        Out.take();
        assertEquals(27, ticksUntilRemoved(host, watcher, 40));
        assertEquals(List.of(removeLine(watcher)), Out.take());
    }

    // The look-behind scare.

    /** Runs the ticks and gives, for each tick that printed something, "tick: lines". */
    private static List<String> linesByTick(Host host, int ticks) {
        List<String> printed = new ArrayList<>();
        for (int tick = 1; tick <= ticks; tick++) {
            host.tick();
            for (String line : Out.take()) {
                printed.add(tick + ": " + line.replaceAll(" pitch \\d\\.\\d\\d$", ""));
            }
        }
        return printed;
    }

    @Test
    void lookingBehindFindsTheBreathingWatcherThatStingsBlindsAndLeaves() {
        Host host = meadow();
        PaleWatcherEntity watcher = callUp(host, "/palewatcher lookbehind");
        Out.take();
        assertEquals(List.of("1: sound palewatcher:behind_breath hostile at 0 70 -2 volume 0.25"), linesByTick(host, 20));

        look(host, 180.0F);
        assertEquals(List.of("1: sound palewatcher:face_sting hostile at 0 70 0 volume 3.40",
                "25: sound palewatcher:behind_breath hostile at 0 70 -2 volume 0.25",
                "27: effect Dev minecraft:blindness 160",
                "27: " + removeLine(watcher)), linesByTick(host, 30));
        assertNotNull(host.player.m_21124_(MobEffects.f_19610_));
    }

    @Test
    void aGlanceInTheFirstTicksStingsOnlyOnceTheTwelfthTickIsReached() {
        Host host = meadow();
        host.command("/palewatcher lookbehind");
        Out.take();
        host.tick(2);
        look(host, 180.0F);
        host.tick();
        look(host, 0.0F);
        Out.take();
        // The client has locked onto the face and drags the view back to it; the sting still waits for tick 12.
        assertEquals(List.of("9: sound palewatcher:face_sting hostile at 0 70 0 volume 3.40"), linesByTick(host, 9));
    }

    @Test
    void withNobodyTurningTheWatcherCirclesThenLeavesWithoutASting() {
        Host host = meadow();
        PaleWatcherEntity watcher = callUp(host, "/palewatcher lookbehind");
        Out.take();
        String breath = ": sound palewatcher:behind_breath hostile at 0 70 -2 volume 0.25";
        String step = ": sound minecraft:block.grass.step hostile at ";
        // Breaths every 44 ticks; from tick 48 a footstep every 24, on alternate sides 1.4 behind the player.
        assertEquals(List.of("1" + breath, "45" + breath, "48" + step + "1 70 -1 volume 1.50",
                        "72" + step + "-1 70 -1 volume 1.50", "89" + breath, "96" + step + "1 70 -1 volume 1.50",
                        "120" + step + "-1 70 -1 volume 1.50", "133" + breath, "144" + step + "1 70 -1 volume 1.50",
                        "168" + step + "-2 70 -1 volume 1.50", "177" + breath, "192" + step + "2 70 -1 volume 1.50",
                        "200: " + removeLine(watcher)),
                linesByTick(host, 210));
        assertEquals(null, host.player.m_21124_(MobEffects.f_19610_));
    }
}
