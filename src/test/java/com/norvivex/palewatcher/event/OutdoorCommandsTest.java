/*
 * Tests the outdoor scenes forced by /palewatcher: tree, cavepeek and its alias stonepeek, rush
 * and lookbehind. Scenes are either the meadow from Scenes.meadow or a hollow cave built from a
 * chosen material with a pillar eight blocks ahead. Each test issues a command and compares the
 * printed lines, with entity ids stripped. It then checks the one watcher's visual flags and yaw.
 * Unsuitable surroundings produce the fixed error strings held in the constants.
 */
package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.norvivex.palewatcher.Scenes;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class OutdoorCommandsTest {
    private static final String NO_TREE =
            "error No usable tree trunk near you. Stand outside near a normal log tree and try again.";
    private static final String NO_CAVE_WALL =
            "error No usable stone or cobblestone wall near you. Stand in a cave beside a solid wall and try again.";
    /** A tree 8 blocks ahead of the player: five logs from y 64 under a crown of leaves. */
    private static void plantTree(Host host) {
        // The leaves go down first and the log column second, so the log replaces the leaf blocks
        // at x 0, z 8; in the other order the trunk's top two blocks would be leaves.
        host.fill(new BlockPos(-2, 67, 6), new BlockPos(2, 68, 10), "oak_leaves");
        host.fill(new BlockPos(0, 64, 8), new BlockPos(0, 68, 8), "oak_log");
        Out.take();
    }

    /** A cave room of the material (floor y 51, roof y 56) with a pillar 8 blocks ahead of the player. */
    private static Host cave(String material, String pillar) {
        // A solid box with a hollow from y 52 to 55 (floor block at y 51, roof at y 56), reaching
        // to z 18, past the pillar.
        Host host = Host.start(7);
        host.fill(new BlockPos(-10, 50, -10), new BlockPos(10, 57, 20), material);
        host.fill(new BlockPos(-8, 52, -8), new BlockPos(8, 55, 18), "air");
        // The pillar fills the full height of the hollow at z 8; the player stands at z 0.5 with
        // yaw 0, facing it.
        host.fill(new BlockPos(0, 52, 8), new BlockPos(0, 55, 8), pillar);
        host.teleport(0.5, 52, 0.5, 0, 0);
        Out.take();
        return host;
    }

    /** The lines printed since the last take, with entity ids left out. */
    private static List<String> lines() {
        // Removing " #<digits>" lets the expected spawn and remove lines be written as literal
        // strings.
        return Out.take().stream().map(line -> line.replaceAll(" #\\d+", "")).toList();
    }

    private static PaleWatcherEntity watcher(Host host) {
        List<PaleWatcherEntity> watchers = host.level.m_6443_(PaleWatcherEntity.class,
                host.player.m_20191_().m_82400_(64.0), watcher -> true);
        // Exactly one watcher must be found within 64 blocks, so a repeated command must have
        // removed the earlier one.
        assertEquals(1, watchers.size());
        return watchers.get(0);
    }

    @Test
    void treeHidesAWatcherBehindTheTrunkFacingThePlayer() {
        Host host = Scenes.meadow();
        plantTree(host);
        host.command("/palewatcher tree");
        // z 9.50 is the block just past the trunk at z 8, on its far side from the player.
        assertEquals(List.of("spawn palewatcher:pale_watcher at 0.50 64.00 9.50",
                "chat Forced Pale Watcher tree stalk at log 0, 64, 8"), lines());
        PaleWatcherEntity watcher = watcher(host);
        assertTrue(watcher.isTreePeekVisual() && watcher.isHeadOnlyPeek() && watcher.isForcedSceneVisual());
        // A yaw of -180 faces north, back toward the player across the trunk.
        assertEquals(-180.0F, watcher.m_146908_());

        Host cave = cave("stone", "stone");
        cave.command("/palewatcher tree");
        // A fresh stone cave holds no log, so the tree command refuses with NO_TREE.
        assertEquals(List.of(NO_TREE), Out.take());
    }

    @Test
    void aLogPillarWithoutLeavesIsNoTree() {
        Host host = Scenes.meadow();
        host.fill(new BlockPos(0, 64, 8), new BlockPos(0, 68, 8), "oak_log");
        Out.take();
        host.command("/palewatcher tree");
        assertEquals(List.of(NO_TREE), Out.take());
    }

    @Test
    void cavePeekAndStonePeekPutAWatcherBehindAStonePillar() {
        Host host = cave("stone", "stone");
        host.command("/palewatcher cavepeek");
        assertEquals(List.of("spawn palewatcher:pale_watcher at 0.50 52.00 9.50",
                "chat Forced Pale Watcher cave wall peek at 0, 52, 8"), lines());
        PaleWatcherEntity watcher = watcher(host);
        assertTrue(watcher.isCaveWallPeekVisual() && watcher.isHeadOnlyPeek() && watcher.isForcedSceneVisual());
        // The cave peek leaves isTreePeekMirrored false, even though the same head-only peek flags
        // are set.
        assertFalse(watcher.isTreePeekMirrored());
        assertEquals(-180.0F, watcher.m_146908_());

        host.command("/palewatcher stonepeek");
        // stonepeek behaves like cavepeek: it removes the old watcher and spawns a new one at the
        // same spot.
        assertEquals(List.of("remove palewatcher:pale_watcher", "spawn palewatcher:pale_watcher at 0.50 52.00 9.50",
                "chat Forced Pale Watcher cave wall peek at 0, 52, 8"), lines());

        Scenes.meadow().command("/palewatcher cavepeek");
        // The meadow has no stone wall, so cavepeek is refused there.
        assertEquals(List.of(NO_CAVE_WALL), Out.take());
    }

    @Test
    void onlyAStoneLikeWallHidesACavePeek() {
        Host host = cave("dirt", "dirt");
        host.command("/palewatcher cavepeek");
        // Dirt walls and a dirt pillar give no usable wall; replacing only the pillar with
        // cobblestone makes the command succeed.
        assertEquals(List.of(NO_CAVE_WALL), Out.take());

        host.fill(new BlockPos(0, 52, 8), new BlockPos(0, 55, 8), "cobblestone");
        Out.take();
        host.command("/palewatcher cavepeek");
        assertEquals("chat Forced Pale Watcher cave wall peek at 0, 52, 8", Out.take().get(1));
    }

    @Test
    void rushPutsAWatcherOnTheGroundBehindThePlayer() {
        Host host = Scenes.meadow();
        host.command("/palewatcher rush");
        // The rush watcher spawns at z -13.50 with yaw 0.0, and m_20068_ stays false, unlike the
        // lookbehind watcher.
        assertEquals(List.of("spawn palewatcher:pale_watcher at 0.50 64.00 -13.50", "chat Forced Pale Watcher rush."),
                lines());
        PaleWatcherEntity watcher = watcher(host);
        assertFalse(watcher.m_20068_());
        assertEquals(0, watcher.getWatcherState());
        assertEquals(0.0F, watcher.m_146908_());
    }

    @Test
    void rushIsRefusedUnderARoofAndWithNoGroundBehind() {
        Host host = cave("stone", "stone");
        host.command("/palewatcher cavepeek");
        Out.take();
        host.command("/palewatcher rush");
        // Inside the roofed cave, rush is refused even with a cavepeek watcher already present.
        assertEquals(List.of("error Rush testing only works outside."), Out.take());

        Host edge = Scenes.meadow();
        // Turned to yaw 180 in the meadow, the player has no usable spawn spot behind, so rush
        // gives the second error.
        edge.teleport(0.5, 64, 0.5, 180, 0);
        edge.command("/palewatcher rush");
        assertEquals(List.of("error No clear outdoor rush spawn found behind you."), Out.take());
    }

    @Test
    void lookBehindPutsAWatcherAStepBehindWhereThePlayerFaces() {
        Host host = Scenes.meadow();
        // Yaw 90 faces negative x, so behind means positive x: 2.15 - 0.5 = 1.65 blocks along x
        // with z unchanged. The pitch of 60 does not pull the spot off the ground level at y 64.
        host.teleport(0.5, 64, 0.5, 90, 60);
        host.command("/palewatcher lookbehind");
        assertEquals(List.of("spawn palewatcher:pale_watcher at 2.15 64.00 0.50", "chat Something is behind you."),
                lines());
        PaleWatcherEntity watcher = watcher(host);
        assertTrue(watcher.isCloseFaceVisual() && watcher.m_20068_());
        // The watcher takes the player's own yaw of 90.
        assertEquals(90.0F, watcher.m_146908_());
    }
}
