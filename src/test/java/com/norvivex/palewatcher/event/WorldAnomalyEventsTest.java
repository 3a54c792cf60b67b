package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class WorldAnomalyEventsTest {
    /** The player at 0.5 64 0.5 on stone ground facing east (yaw -90), so behind is west (-x). */
    private static Host facingEast() {
        Host host = Host.start(7);
        host.fill(new BlockPos(-20, 56, -20), new BlockPos(20, 63, 20), "stone");
        host.teleport(0.5, 64.0, 0.5, -90.0F, 0.0F);
        Out.take();
        return host;
    }

    /**
     * Checks the block line's state and that its block's centre stands on the ground 6 to 13 blocks behind the
     * player (west of 0.5 64 0.5) and at most 4 to the side; returns its position "x y z".
     */
    private static String assertBehind(String blockLine, String block) {
        String[] words = blockLine.split(" ");
        assertEquals("block", words[0], blockLine);
        assertTrue(words[4].startsWith(block), blockLine);
        // From the player at 0.5 _ 0.5 to the block's centre: west is back, z is aside.
        int back = -Integer.parseInt(words[1]);
        int aside = Integer.parseInt(words[3]);
        assertEquals("64", words[2], blockLine);
        assertTrue(back >= 6 && back <= 13 && Math.abs(aside) <= 4, blockLine);
        return words[1] + " " + words[2] + " " + words[3];
    }

    @Test
    void signStandsBehindThePlayerWithAMessage() {
        Host host = facingEast();
        host.command("/watcheranomaly sign");
        List<String> lines = Out.take();
        assertEquals(4, lines.size(), lines.toString());
        String at = assertBehind(lines.get(0), "minecraft:oak_sign[");
        assertTrue(lines.get(1).matches("sign " + at + " front \"\" \"(its watching|look behind you|its waiting)\" \"\" \"\""),
                lines.get(1));
        assertEquals(lines.get(1).replace(" front ", " back "), lines.get(2));
        assertEquals("chat A sign was placed behind you.", lines.get(3));
    }

    @Test
    void torchesStandBehindThePlayerEachTime() {
        Host host = facingEast();
        // Each run rolls its own distance and spread, so several runs cover the span behind.
        for (int run = 0; run < 20; run++) {
            host.command("/watcheranomaly torch");
            List<String> lines = Out.take();
            assertEquals(2, lines.size(), lines.toString());
            assertBehind(lines.get(0), "minecraft:redstone_torch");
            assertEquals("chat A redstone torch was placed behind you.", lines.get(1));
        }
    }

    @Test
    void withNoGroundBehindNothingIsPlaced() {
        Host host = Host.start(7);
        // The player on a lone pillar: the ground behind lies more than 5 blocks below.
        host.fill(new BlockPos(-20, 50, -20), new BlockPos(20, 57, 20), "stone");
        host.fill(new BlockPos(0, 58, 0), new BlockPos(0, 63, 0), "stone");
        host.teleport(0.5, 64.0, 0.5, -90.0F, 0.0F);
        Out.take();
        host.command("/watcheranomaly sign");
        host.command("/watcheranomaly torch");
        assertEquals(List.of("chat No empty, supported position was found behind you.",
                "chat No empty, supported position was found behind you."), Out.take());
    }
}
