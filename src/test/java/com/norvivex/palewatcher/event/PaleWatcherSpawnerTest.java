package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PaleWatcherSpawnerTest {
    /** More than the longest wait from joining to the first attempt (70 s) and to the first ambient bone snap (100 s). */
    private static final int PAST_FIRST_ATTEMPT = 2_020;

    private final List<Host> hosts = new ArrayList<>();

    /** A server stops before the next starts and after the test, so the mod's per-player timers do not carry over. */
    @AfterEach
    void stopServers() {
        hosts.forEach(Host::stop);
        hosts.clear();
    }

    private Host start(long seed) {
        stopServers();
        Host host = Host.start(seed);
        hosts.add(host);
        return host;
    }

    /** Ground 8 deep from -24 to 24, stone under a top layer at y 63. */
    private Host ground(long seed, String top) {
        Host host = start(seed);
        host.fill(new BlockPos(-24, 56, -24), new BlockPos(24, 62, 24), "stone");
        host.fill(new BlockPos(-24, 63, -24), new BlockPos(24, 63, 24), top);
        return host;
    }

    /**
     * A plank house 11 x 7 outside (x -6..4, z -3..3, roof at y 67) with a glass pane in its east wall at 4 65 0;
     * the player stands in its west half, 6.5 blocks from the pane, facing west (yaw 90) or east (-90).
     */
    private Host windowHouse(long seed, float yaw) {
        Host host = ground(seed, "stone");
        host.fill(new BlockPos(-6, 64, -3), new BlockPos(4, 67, 3), "oak_planks");
        host.fill(new BlockPos(-5, 64, -2), new BlockPos(3, 66, 2), "air");
        host.setBlock(new BlockPos(4, 65, 0), "glass");
        host.teleport(-2.5, 64.0, 0.5, yaw, 0.0F);
        Out.take();
        return host;
    }

    /** A plank room 7 x 7 outside with a door in its south wall at 0 64 3; the player stands in its north half, facing north. */
    private Host doorHouse(long seed) {
        Host host = ground(seed, "stone");
        host.fill(new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), "oak_planks");
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2), "air");
        host.setBlock(new BlockPos(0, 64, 3), "oak_door[facing=south]");
        host.teleport(0.5, 64.0, -1.5, 180.0F, 0.0F);
        Out.take();
        return host;
    }

    /** A meadow with a tree 8 blocks behind the player (five logs from 0 64 8 under a crown of leaves), who faces north. */
    private Host meadow(long seed) {
        Host host = ground(seed, "grass_block");
        host.fill(new BlockPos(-2, 67, 6), new BlockPos(2, 68, 10), "oak_leaves");
        host.fill(new BlockPos(0, 64, 8), new BlockPos(0, 68, 8), "oak_log");
        host.teleport(0.5, 64.0, 0.5, 180.0F, 0.0F);
        Out.take();
        return host;
    }

    /** A dark stone cave (floor y 51, roof y 56) with a stone pillar 10 blocks behind the player, who faces north. */
    private Host cave(long seed) {
        Host host = start(seed);
        host.fill(new BlockPos(-20, 46, -20), new BlockPos(20, 58, 20), "stone");
        host.fill(new BlockPos(-18, 52, -18), new BlockPos(18, 55, 18), "air");
        host.fill(new BlockPos(0, 52, 10), new BlockPos(0, 55, 10), "stone");
        host.teleport(0.5, 52.0, 0.5, 180.0F, 0.0F);
        Out.take();
        return host;
    }

    /** The night counter samples a day, then night falls: the night is night 1. */
    private static void nightfall(Host host) {
        host.tick(20);
        host.level.setDayTime(13_000L);
    }

    /** Ticks until a watcher spawns, at most the limit; the lines of that tick, or every line if none spawned. */
    private static List<String> untilSpawn(Host host, int limit) {
        List<String> all = new ArrayList<>();
        for (int tick = 0; tick < limit; tick++) {
            host.tick();
            List<String> lines = Out.take();
            if (lines.stream().anyMatch(line -> line.startsWith("spawn palewatcher:pale_watcher"))) {
                return lines.stream().map(line -> line.replaceAll(" #\\d+", "")).toList();
            }
            all.addAll(lines);
        }
        return all;
    }

    /** Ticks until the only watcher leaves, at most 3,000 ticks; the lines printed meanwhile. */
    private static List<String> untilItLeaves(Host host) {
        String leaves = "remove palewatcher:pale_watcher #" + onlyWatcher(host).m_19879_();
        List<String> lines = new ArrayList<>();
        for (int tick = 0; tick < 3_000 && !lines.contains(leaves); tick++) {
            host.tick();
            lines.addAll(Out.take());
        }
        assertTrue(lines.contains(leaves));
        return lines;
    }

    private static List<String> spawnsAndSnaps(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("spawn") || line.contains("bone_snap")).toList();
    }

    private static PaleWatcherEntity onlyWatcher(Host host) {
        List<PaleWatcherEntity> watchers = host.level.m_6443_(PaleWatcherEntity.class,
                host.player.m_20191_().m_82400_(64.0D), watcher -> true);
        assertEquals(1, watchers.size());
        assertTrue(watchers.get(0).isAssignedTo(host.player));
        return watchers.get(0);
    }

    /** Out of view as the spawner counts it: more than about 104 degrees off the player's horizontal facing. */
    private static void assertBehind(Host host, PaleWatcherEntity watcher) {
        Vec3 look = host.player.m_20154_();
        Vec3 toWatcher = watcher.m_20182_().m_82546_(host.player.m_20182_());
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_).m_82541_();
        double dot = flatLook.m_82526_(new Vec3(toWatcher.f_82479_, 0.0D, toWatcher.f_82481_).m_82541_());
        assertTrue(dot < -0.25D, "in view: " + dot);
    }

    @Test
    void onNightOneAWatcherComesToTheWindowBehindThePlayerWithABoneSnap() {
        Host host = windowHouse(3, 90.0F);
        nightfall(host);
        List<String> lines = untilSpawn(host, PAST_FIRST_ATTEMPT);
        // Just outside the pane, on the ground beside the house; the snap comes from where it stands.
        assertEquals(List.of("spawn palewatcher:pale_watcher at 5.50 64.00 0.50",
                "sound palewatcher:bone_snap hostile at 5 64 0 volume 2.75 pitch 0.78"), spawnsAndSnaps(lines));
        PaleWatcherEntity watcher = onlyWatcher(host);
        assertTrue(watcher.isWindowPeekVisual());
        assertBehind(host, watcher);
    }

    @Test
    void noSecondWatcherComesWhileOneIsOutNorRightAfterItLeaves() {
        Host host = windowHouse(3, 90.0F);
        nightfall(host);
        untilSpawn(host, PAST_FIRST_ATTEMPT);
        assertEquals(List.of(), spawnsAndSnaps(untilItLeaves(host)));
        // The attempt due 249 ticks after it left is held back: 20 seconds pass between scenes.
        long leftAt = host.level.m_46467_();
        assertEquals("spawn palewatcher:pale_watcher at 5.50 64.00 0.50", untilSpawn(host, PAST_FIRST_ATTEMPT).get(0));
        assertTrue(host.level.m_46467_() - leftAt >= 400, "next after " + (host.level.m_46467_() - leftAt));
    }

    @Test
    void theNightThePlayerArrivesInIsNightZeroAndBringsNothing() {
        // Seed 5: on a counted night, the first ambient bone snap would sound before the end.
        Host host = windowHouse(5, 90.0F);
        host.level.setDayTime(13_000L);
        assertEquals(List.of(), spawnsAndSnaps(untilSpawn(host, PAST_FIRST_ATTEMPT)));
        host.command("/horrorprogression status");
        assertEquals(List.of("chat Horror stage 0/4 after 0 nights."), Out.take());
    }

    @Test
    void fromNightOneABoneSnapSoundsEightToFifteenBlocksAwayAfterTheFirstWait() {
        Host host = windowHouse(5, 90.0F);
        nightfall(host);
        String snap = null;
        while (snap == null && host.level.m_46467_() < PAST_FIRST_ATTEMPT) {
            host.tick();
            snap = Out.take().stream().filter(line -> line.startsWith("sound palewatcher:bone_snap ambient")).findFirst().orElse(null);
        }
        // Joining only schedules it, 50 to 100 seconds ahead.
        assertTrue(snap != null && host.level.m_46467_() >= 1_000, host.level.m_46467_() + ": " + snap);
        String[] words = snap.split(" ");
        double away = Math.hypot(Integer.parseInt(words[4]) + 0.5 - host.player.m_20185_(),
                Integer.parseInt(words[6]) + 0.5 - host.player.m_20189_());
        assertTrue(away >= 7.5 && away <= 15.5, snap);
    }

    @Test
    void creativeAndSpectatorPlayersAreLeftAloneUntilTheyPlaySurvival() {
        Host host = windowHouse(3, 90.0F);
        host.gameMode(GameType.CREATIVE);
        nightfall(host);
        assertEquals(List.of(), spawnsAndSnaps(untilSpawn(host, PAST_FIRST_ATTEMPT)));
        host.gameMode(GameType.SPECTATOR);
        assertEquals(List.of(), spawnsAndSnaps(untilSpawn(host, 100)));
        host.gameMode(GameType.SURVIVAL);
        assertEquals("spawn palewatcher:pale_watcher at 5.50 64.00 0.50", untilSpawn(host, 500).get(0));
    }

    @Test
    void aWindowInFrontOfThePlayerIsPassedOverForOpenGroundBehindThem() {
        Host host = windowHouse(3, -90.0F);
        nightfall(host);
        assertEquals("spawn palewatcher:pale_watcher at -18.50 64.00 5.50", untilSpawn(host, PAST_FIRST_ATTEMPT).get(0));
        PaleWatcherEntity watcher = onlyWatcher(host);
        assertFalse(watcher.isWindowPeekVisual());
        assertTrue(watcher.m_20182_().m_82554_(host.player.m_20182_()) > 12.0D);
        assertBehind(host, watcher);
    }

    @Test
    void onceTheDaysStalkHasShownItselfTheNextWatcherWalksUpToTheDoorBehindThePlayerAndOpensIt() {
        Host host = doorHouse(1);
        nightfall(host);
        // The day's stalk comes first, on open ground; it shows itself and goes.
        assertEquals("spawn palewatcher:pale_watcher at 0.50 64.00 11.50", untilSpawn(host, PAST_FIRST_ATTEMPT).get(0));
        untilItLeaves(host);
        // Seven blocks out from the door on its outer side, more than 12 from the player.
        assertEquals("spawn palewatcher:pale_watcher at 0.50 64.00 10.50", untilSpawn(host, PAST_FIRST_ATTEMPT).get(0));
        assertBehind(host, onlyWatcher(host));
        host.tick(200);
        assertTrue(Out.take().contains("block 0 64 3 minecraft:oak_door[facing=south,half=lower,hinge=left,open=true]"));
    }

    @Test
    void outdoorsATreeTrunkAndUndergroundACaveWallHideTheWatcher() {
        Host meadow = meadow(1);
        nightfall(meadow);
        // Behind the trunk (log at 0 64 8) as the player sees it.
        assertEquals("spawn palewatcher:pale_watcher at 0.50 64.00 9.50", untilSpawn(meadow, PAST_FIRST_ATTEMPT).get(0));
        assertTrue(onlyWatcher(meadow).isTreePeekVisual());

        Host cave = cave(1);
        nightfall(cave);
        // Behind the pillar at 0 52 10, out of sight and behind the player.
        assertEquals("spawn palewatcher:pale_watcher at 0.50 52.00 11.50", untilSpawn(cave, PAST_FIRST_ATTEMPT).get(0));
        PaleWatcherEntity watcher = onlyWatcher(cave);
        assertTrue(watcher.isCaveWallPeekVisual());
        assertBehind(cave, watcher);
    }
}
