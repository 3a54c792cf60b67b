/*
 * Runs the /collector visit command against a small built room and checks what it prints and the
 * state of the collector it spawns. Each test builds a fresh host with seed 1: a grass base, a 5x5
 * plank room with a door in its south wall, and a chest if asked. It then clears the output and
 * issues the command. The collectors helper finds spawned collectors near the player.
 */
package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.world.entity.CollectorEntity;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class CollectorEventsTest {
    /**
     * The room's inner north-west corner; the spawned collector's chest target must equal this
     * position.
     */
    private static final BlockPos CHEST = new BlockPos(-2, 64, -2);

    /** Deep ground and a 5x5 plank room around the player, its door in the south wall, the chest in a corner if asked. */
    private static Host room(boolean withChest) {
        Host host = Host.start(1);
        host.fill(new BlockPos(-12, 56, -12), new BlockPos(12, 63, 12), "grass_block");
        host.fill(new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), "oak_planks");
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2), "air");
        host.setBlock(new BlockPos(0, 64, 3), "oak_door[facing=south]");
        if (withChest) {
            host.setBlock(CHEST, "chest");
        }
        // Drops the lines the building printed, so each test's next take holds only the command's
        // own output.
        Out.take();
        return host;
    }

    private static List<CollectorEntity> collectors(Host host) {
        // The player's box grown by 32 blocks, with a filter that accepts every entity; the room
        // spans -3..3, so the spot outside the door at z 4.5 lies well inside it.
        return host.level.m_142425_(ModEntities.COLLECTOR.get(), host.player.m_20191_().m_82400_(32.0D), entity -> true);
    }

    @Test
    void visitSendsOneCollectorToWaitUnseenOutsideTheDoorFacingIt() {
        Host host = room(true);
        host.command("/collector visit");
        List<String> lines = Out.take();
        assertEquals(2, lines.size(), lines.toString());
        // 0.50 64.00 4.50 is the centre of block (0, 64, 4), one step south of the door at z 3.
        assertTrue(lines.get(0).matches("spawn palewatcher:collector #\\d+ at 0.50 64.00 4.50"), lines.get(0));
        assertEquals("chat Something is outside the door.", lines.get(1));
        CollectorEntity collector = collectors(host).get(0);
        assertTrue(collector.isAssignedTo(host.player.m_20148_()));
        assertEquals(CHEST, collector.getChestTarget());
        // A yaw of -180 turns the collector north, toward the door it waits outside.
        assertEquals(-180.0F, collector.getSceneYaw());
        assertEquals(CollectorEntity.PHASE_WAITING, collector.getCollectorPhase());
        assertTrue(collector.m_20145_());

        // One visit at a time: a second command does nothing and says nothing.
        host.command("/collector visit");
        assertEquals(List.of(), Out.take());
        assertEquals(1, collectors(host).size());
    }

    @Test
    void visitToARoomWithoutAChestTellsThePlayerAndSpawnsNothing() {
        Host host = room(false);
        host.command("/collector visit");
        assertEquals(List.of("chat No chest and outside door connected to this room were found within 16 blocks."), Out.take());
        assertEquals(List.of(), collectors(host));
    }

    @Test
    void aDoorWithARaisedStepOutsideIsFoundByTheCompactRoomSearch() {
        Host host = room(true);
        // Raises the ground south of the room by one block at y 64, so the collector ends up at y
        // 65 but still at z 4.5 outside the door.
        host.fill(new BlockPos(-12, 64, 4), new BlockPos(12, 64, 12), "grass_block");
        Out.take();
        host.command("/collector visit");
        assertEquals("chat Something is outside the door.", Out.take().get(1));
        CollectorEntity collector = collectors(host).get(0);
        assertEquals(65.0, collector.m_20186_());
        assertEquals(4.5, collector.m_20189_());
    }
}
