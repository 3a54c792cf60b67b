/*
 * Tests the /palewatcher door-reach commands in a 5x5 plank room whose door stands in the south
 * wall at DOOR. reach opens the door and holds a watcher just outside it. walkreach spawns the
 * watcher farther out and the test ticks it up to the door. The alias test builds no room and
 * checks the error text. Watchers are found in a box around the player, and the door counts as
 * open only when both of its halves are.
 */
package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

class DoorCommandsTest {
    /**
     * The door's lower block; doorOpen reads this block and one derived from it, and the knock
     * sound is reported at this position.
     */
    private static final BlockPos DOOR = new BlockPos(0, 64, 3);

    /** Deep ground; with a door, a 5x5 plank room around the player with the door in its south wall. */
    private static Host scene(boolean withRoom) {
        Host host = Host.start(1);
        host.fill(new BlockPos(-12, 56, -12), new BlockPos(12, 63, 12), "grass_block");
        if (withRoom) {
            host.fill(new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), "oak_planks");
            host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2), "air");
            host.setBlock(DOOR, "oak_door[facing=south]");
        }
        // Clears the building's output so each command's lines can be read on their own.
        Out.take();
        return host;
    }

    private static List<PaleWatcherEntity> watchers(Host host) {
        return host.level.m_142425_(ModEntities.PALE_WATCHER.get(), host.player.m_20191_().m_82400_(32.0D), entity -> true);
    }

    private static boolean doorOpen(Host host) {
        // Both DOOR and the position m_7494_ gives from it must report DoorBlock.OPEN, so a
        // half-open state reads as shut.
        return host.level.m_8055_(DOOR).m_61143_(DoorBlock.OPEN) && host.level.m_8055_(DOOR.m_7494_()).m_61143_(DoorBlock.OPEN);
    }

    @Test
    void reachOpensTheDoorAndHoldsTheWatcherReachingInFromJustOutside() {
        Host host = scene(true);
        host.command("/palewatcher reach");
        List<String> lines = Out.take();
        assertTrue(doorOpen(host));
        // Only the last two lines are checked, which leaves any lines printed before them, such as
        // those from the door opening, unconstrained; 4.50 is one step south of the door.
        assertTrue(lines.get(lines.size() - 2).matches("spawn palewatcher:pale_watcher #\\d+ at 0.50 64.00 4.50"), lines.toString());
        assertEquals("chat Forced Pale Watcher door reach at 0, 64, 3", lines.get(lines.size() - 1));
        PaleWatcherEntity watcher = watchers(host).get(0);
        assertTrue(watcher.isAssignedTo(host.player));
        assertTrue(watcher.isDoorReachVisual());
        assertEquals(2, watcher.getCoverVisualStage());
        assertEquals(3, watcher.getForcedSceneMode());
        assertEquals(-180.0F, watcher.getPeekYaw());

        // Again with the door already open: the old watcher goes, the door is not toggled shut.
        host.command("/palewatcher reach");
        lines = Out.take();
        // The second reach first removes the earlier watcher by its m_19879_ id, so exactly one
        // watcher remains afterwards.
        assertEquals("remove palewatcher:pale_watcher #" + watcher.m_19879_(), lines.get(0));
        assertTrue(doorOpen(host));
        assertEquals(1, watchers(host).size());
        assertEquals(4.5, watchers(host).get(0).m_20189_());
    }

    @Test
    void walkReachLeavesTheDoorShutThenWalksUpKnocksAndOpensItUnseen() {
        Host host = scene(true);
        host.command("/palewatcher walkreach");
        List<String> lines = Out.take();
        // z 9.50 puts the spawn six blocks south of the door, outside the room; the door stays
        // shut until the watcher arrives.
        assertTrue(lines.get(0).matches("spawn palewatcher:pale_watcher #\\d+ at 0.50 64.00 9.50"), lines.toString());
        assertEquals("chat Forced Pale Watcher walk-to-door reach at 0, 64, 3", lines.get(1));
        assertFalse(doorOpen(host));
        PaleWatcherEntity watcher = watchers(host).get(0);
        assertTrue(watcher.m_20145_());

        // The player faces the door, so after the walk and the knock the watcher waits there.
        host.tick(70);
        assertTrue(Out.take().stream().anyMatch(line -> line.startsWith("sound minecraft:block.wood.hit hostile at 0 64 3")));
        // After 70 ticks the watcher has stopped at z 3.5, the centre of the door's own block, and
        // the door is still shut.
        assertEquals(3.5, watcher.m_20189_());
        assertFalse(doorOpen(host));

        // A yaw of 180 turns the player north, away from the south door; one tick later the door
        // opens and the watcher steps back to z 4.5.
        host.teleport(0.5, 64, 0.5, 180, 0);
        host.tick();
        assertTrue(doorOpen(host));
        // m_20145_ held true right after the spawn and is false once the door opens.
        assertFalse(watcher.m_20145_());
        assertTrue(watcher.isDoorReachVisual());
        assertEquals(4.5, watcher.m_20189_());
    }

    @Test
    void everyAliasRunsItsHandlerWhichReportsWhenNoDoorIsNear() {
        Host host = scene(false);
        host.command("/palewatcher door");
        host.command("/palewatcher doorreach");
        host.command("/palewatcher doorwalk");
        String reachError = "error No usable door near you. Try /palewatcher windowreach by a window instead.";
        // door and doorreach share one error message and doorwalk has its own; none of them spawns
        // a watcher.
        assertEquals(List.of(reachError, reachError, "error No usable door near you for walk reach."), Out.take());
        assertEquals(List.of(), watchers(host));
    }
}
