package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorldAnomalyEventsTest {
    private Host host;

    /** The mod keeps its schedule per player for the whole process: each server stops as a real one would. */
    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /** The player at 0.5 64 0.5 on stone ground facing east (yaw -90), so behind is west (-x). */
    private Host facingEast() {
        host = Host.start(7);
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
    void torchStandsBehindThePlayer() {
        Host host = facingEast();
        host.command("/watcheranomaly torch");
        List<String> lines = Out.take();
        assertEquals(2, lines.size(), lines.toString());
        assertBehind(lines.get(0), "minecraft:redstone_torch");
        assertEquals("chat A redstone torch was placed behind you.", lines.get(1));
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

    /** Horror progression sees a day, then a nightfall (one night), then the next morning comes. */
    private static void nightfall(Host host) {
        host.level.setDayTime(6_000L);
        host.tick(20);
        host.level.setDayTime(14_000L);
        host.tick(20);
        host.level.setDayTime(25_000L);
        Out.take();
    }

    /** Runs the ticks; returns "tick line" for each block placed. */
    private static List<String> blocks(Host host, int ticks) {
        List<String> placed = new ArrayList<>();
        for (int tick = 0; tick < ticks; tick++) {
            host.tick();
            for (String line : Out.take()) {
                if (line.startsWith("block ")) {
                    placed.add(tick + " " + line);
                }
            }
        }
        return placed;
    }

    @Test
    void afterANightfallAnAnomalyAppearsBehindASurvivalPlayerAtTheEndOfTheFirstWait() {
        nightfall(facingEast());
        List<String> placed = blocks(host, 9_620);
        assertEquals(1, placed.size(), placed.toString());
        assertTrue(Integer.parseInt(placed.get(0).split(" ")[0]) >= 5_990, placed.toString());
        String block = placed.get(0).substring(placed.get(0).indexOf(' ') + 1);
        assertBehind(block, block.contains("sign") ? "minecraft:oak_sign[" : "minecraft:redstone_torch");
    }

    @Test
    void noAnomalyBeforeTheFirstNightNorForACreativePlayerButOneForAnAdventurer() {
        facingEast();
        assertEquals(List.of(), blocks(host, 9_620));
        host.gameMode(GameType.CREATIVE);
        nightfall(host);
        assertEquals(List.of(), blocks(host, 9_620));
        host.gameMode(GameType.ADVENTURE);
        assertEquals(1, blocks(host, 9_620).size());
    }

    /** Places a redstone torch behind the player by command; returns its position (from the line before the chat). */
    private BlockPos torch() {
        host.command("/watcheranomaly torch");
        List<String> lines = Out.take();
        String[] words = lines.get(lines.size() - 2).split(" ");
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    @Test
    void twoStandingWithinFortyBlocksHoldTheNextBackForAFullWait() {
        facingEast();
        torch();
        BlockPos second = torch();
        nightfall(host);
        assertEquals(List.of(), blocks(host, 9_620));
        // That attempt still counts: breaking one now gives no anomaly until the next, 24000 or more ticks on.
        host.setBlock(second, "air");
        Out.take();
        assertEquals(List.of(), blocks(host, 2_000));
    }

    @Test
    void brokenAnomaliesAndThoseFartherThanFortyBlocksLeaveRoom() {
        facingEast();
        host.fill(new BlockPos(44, 56, -16), new BlockPos(76, 63, 16), "stone");
        host.setBlock(torch(), "air");
        torch();
        // One more some 50 blocks east, placed from further east.
        host.teleport(60.5, 64.0, 0.5, -90.0F, 0.0F);
        torch();
        host.teleport(0.5, 64.0, 0.5, -90.0F, 0.0F);
        nightfall(host);
        assertEquals(1, blocks(host, 9_620).size());
    }
}
