/*
 * Drives the /palewatcher commands through an in-process host and checks the exact lines they
 * print and the entities they leave. Each test builds a scene with fills and a teleport, drains
 * the build output with Out.take(), runs commands, then compares the drained lines. The helpers
 * find the live ceiling watcher and cut entity ids out of spawn lines, so later remove lines can
 * be matched against earlier spawns.
 */
package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.norvivex.palewatcher.world.entity.CeilingWatcherEntity;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class PaleWatcherCommandsTest {
    /**
     * Exact refusal line, expected both when no walled, roofed room surrounds the player and when
     * a room has no free spot for the watcher.
     */
    private static final String NO_CEILING = "error No safe ceiling scene found. Stand fully inside a room beneath a solid ceiling.";

    /** A closed 7x7 plank room (floor y 63, roof y 69, inside -2..2) with the player in its middle, looking south. */
    private static Host room() {
        Host host = Host.start(3);
        // The outer fill makes a solid block and the inner fill hollows it, leaving one-block
        // walls, floor y 63 and roof y 69 around air from y 64 to 68.
        host.fill(new BlockPos(-3, 63, -3), new BlockPos(3, 69, 3), "oak_planks");
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 68, 2), "air");
        host.teleport(0.5, 64, 0.5, 0, 0);
        // Drains the lines printed while building, so each test sees only its own command output.
        Out.take();
        return host;
    }

    /**
     * Returns the first entity from host.level.m_8583_() that is a CeilingWatcherEntity and passes
     * m_6084_(), or null when none does; tests use the null to show no watcher was left.
     */
    private static CeilingWatcherEntity ceilingWatcher(Host host) {
        for (Entity entity : host.level.m_8583_()) {
            if (entity instanceof CeilingWatcherEntity watcher && watcher.m_6084_()) {
                return watcher;
            }
        }
        return null;
    }

    /** The entity id in a spawn line. */
    private static String id(String spawnLine) {
        // Cuts from the '#' up to the space before "at": "spawn palewatcher:ceiling_watcher #42 at
        // -1.50 69.00 -1.50" gives "#42", the token that remove lines carry.
        return spawnLine.substring(spawnLine.indexOf('#'), spawnLine.indexOf(" at "));
    }

    @Test
    void ceilingHangsAWatcherFromTheRoofOutOfViewAboutThreeBlocksAway() {
        Host host = room();
        host.command("/palewatcher ceiling");
        List<String> lines = Out.take();
        // Facing south, the best spot is a back corner; of the two equal ones the west one is found first.
        assertTrue(lines.get(0).matches("spawn palewatcher:ceiling_watcher #\\d+ at -1.50 69.00 -1.50"), lines.toString());
        assertEquals("chat Something is holding onto the ceiling.", lines.get(1));
        CeilingWatcherEntity watcher = ceilingWatcher(host);
        assertEquals(host.player.m_20148_(), watcher.getAssignedPlayer());
        assertEquals(CeilingWatcherEntity.STATE_HANGING, watcher.getSceneState());
        assertEquals(2.6F, watcher.getArmLength());
        assertEquals(-45.0F, watcher.getSceneYaw(), 1e-4F);
    }

    @Test
    void ceilingIsRefusedUnderOpenSkyAndUnderARoofWithoutWalls() {
        Host host = Host.start(3);
        // A grass floor at y 63 with nothing overhead, so the first command must fail.
        host.fill(new BlockPos(30, 63, -10), new BlockPos(50, 63, 10), "grass_block");
        host.teleport(40.5, 64, 0.5, 0, 0);
        Out.take();
        host.command("/palewatcher ceiling");
        assertEquals(List.of(NO_CEILING), Out.take());
        // A roof two blocks above the player's feet but no walls is refused too.
        host.fill(new BlockPos(30, 66, -10), new BlockPos(50, 66, 10), "oak_planks");
        Out.take();
        host.command("/palewatcher ceiling");
        assertEquals(List.of(NO_CEILING), Out.take());
        assertEquals(null, ceilingWatcher(host));
    }

    @Test
    void ceilingInARoomWithNoClearSpotRemovesTheOldWatcherAndIsRefused() {
        Host host = room();
        host.command("/palewatcher ceiling");
        String spawn = Out.take().get(0);
        // Fill the room but the player's own column, which the search leaves out.
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 68, 2), "oak_planks");
        host.fill(new BlockPos(0, 64, 0), new BlockPos(0, 65, 0), "air");
        Out.take();
        host.command("/palewatcher ceiling");
        // The remove line comes before the refusal, so the earlier watcher is taken away even
        // though no new one is placed.
        assertEquals(List.of("remove palewatcher:ceiling_watcher " + id(spawn), NO_CEILING), Out.take());
        assertEquals(null, ceilingWatcher(host));
    }

    @Test
    void broadcastSendsThePacketAndTheClientPlaysABroadcast() {
        Host host = room();
        host.command("/palewatcher broadcast");
        List<String> lines = Out.take();
        assertEquals("packet EmergencyBroadcastPacket to Dev", lines.get(0));
        // Any of the four numbered broadcast sounds is accepted.
        assertTrue(lines.stream().anyMatch(line -> line.matches("client-sound palewatcher:emergency_broadcast_[1-4]( .*)?")),
                lines.toString());
        assertEquals("chat Emergency transmission forced.", lines.get(lines.size() - 1));
    }

    @Test
    void bonesnapAndBonecrackPlayTheSnapAtThePlayer() {
        Host host = room();
        host.teleport(-1.7, 64, 1.2, 0, 0);
        host.command("/palewatcher bonesnap");
        host.command("/palewatcher bonecrack");
        // The sound sits at the player's block: -1.7 and 1.2 floor to -2 and 1, at y 64; both
        // commands print the same two lines.
        List<String> once = List.of("sound palewatcher:bone_snap hostile at -2 64 1 volume 4.00 pitch 0.76",
                "chat Played the Pale Watcher bone snap.");
        assertEquals(List.of(once.get(0), once.get(1), once.get(0), once.get(1)), Out.take());
    }

    @Test
    void clearRemovesWatchersWithin128BlocksAndClearallWithin256LeavingCeilingWatchers() {
        Host host = room();
        // 200 blocks from where the others appear: outside clear's 128-block reach, inside
        // clearall's 256.
        host.teleport(200.5, 64, 0.5, 0, 0);
        host.command("/palewatcher lookbehind");
        String far = Out.take().get(0);
        host.teleport(0.5, 64, 0.5, 0, 0);
        host.command("/palewatcher ceiling");
        host.command("/palewatcher lookbehind");
        // Index 2 skips the ceiling command's spawn and chat lines, leaving the lookbehind spawn.
        String near = Out.take().get(2);
        assertTrue(near.startsWith("spawn palewatcher:pale_watcher"), near);

        host.command("/palewatcher clear");
        assertEquals(List.of("remove palewatcher:pale_watcher " + id(near), "chat Cleared 1 Pale Watcher test scene(s)."),
                Out.take());
        host.command("/palewatcher clearall");
        assertEquals(List.of("remove palewatcher:pale_watcher " + id(far), "chat Cleared 1 Pale Watcher(s)."), Out.take());
        host.command("/palewatcher clear");
        assertEquals(List.of("chat Cleared 0 Pale Watcher test scene(s)."), Out.take());
        // m_213877_ is still false on the ceiling watcher, so neither clear touched it.
        assertFalse(ceilingWatcher(host).m_213877_());
    }

    @Test
    void withoutPermissionLevelTwoThePaleWatcherCommandsAreUnknown() {
        Host host = room();
        // The second argument is the permission level; 0 and 1 both fall short of 2, so each
        // command is unknown.
        host.command("/palewatcher bonesnap", 0);
        host.command("/palewatcher ceiling", 1);
        assertEquals(List.of("error Unknown command", "error Unknown command"), Out.take());
        assertEquals(null, ceilingWatcher(host));
    }
}
