package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CaveHorrorSoundEventsTest {
    private static final Set<String> CAVE_SOUNDS = Set.of("block.stone.break", "block.deepslate.break",
            "block.gravel.break", "block.wood.break", "item.bucket.empty", "block.water.ambient",
            "block.furnace.fire_crackle", "block.campfire.crackle", "block.chest.open", "block.iron_door.open");
    private static final Pattern AMBIENT_SOUND =
            Pattern.compile("sound minecraft:(\\S+) ambient at (-?\\d+) (-?\\d+) (-?\\d+) volume (\\S+) pitch (\\S+)");

    private Host host;

    /** The mod keeps its schedule per player for the whole process: each server stops as a real one would. */
    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * A dark stone room by day, the player's feet at 0.5 y 0.5, at the given horror stage; the roof above the player
     * is open to the sky when open is set.
     */
    private Host cave(int y, boolean open, int stage) {
        if (host != null) {
            host.stop();
        }
        host = Host.start(3);
        host.level.setDayTime(1_000L);
        host.fill(new BlockPos(-12, y - 4, -12), new BlockPos(12, y + 6, 12), "stone");
        host.fill(new BlockPos(-3, y, -3), new BlockPos(3, y + 2, 3), "air");
        if (open) {
            host.fill(new BlockPos(0, y + 3, 0), new BlockPos(0, y + 6, 0), "air");
        }
        host.teleport(0.5, y, 0.5, 0.0F, 0.0F);
        host.command("/horrorprogression set " + stage);
        Out.take();
        return host;
    }

    /** Runs the ticks; returns each cave sound's match, its tick (counted from 0) in group "tick". */
    private static List<Sound> caveSounds(Host host, int ticks) {
        List<Sound> sounds = new ArrayList<>();
        for (int tick = 0; tick < ticks; tick++) {
            host.tick();
            for (String line : Out.take()) {
                Matcher matcher = AMBIENT_SOUND.matcher(line);
                if (matcher.matches() && CAVE_SOUNDS.contains(matcher.group(1))) {
                    sounds.add(new Sound(tick, matcher));
                }
            }
        }
        return sounds;
    }

    private record Sound(int tick, Matcher line) {
        int number(int group) {
            return Integer.parseInt(line.group(group));
        }

        float decimal(int group) {
            return Float.parseFloat(line.group(group));
        }

        @Override
        public String toString() {
            return tick + " " + line.group();
        }
    }

    @Test
    void deepInADarkCaveSoundsPlayAroundThePlayerAtTheStagesPace() {
        List<Sound> sounds = caveSounds(cave(30, false, 0), 6_000);
        assertTrue(sounds.size() >= 4, sounds.toString());
        for (Sound sound : sounds) {
            // From the player at 0.5 30 0.5 to the block's centre: 5 to 15 away (a block's width either way).
            double radius = Math.hypot(sound.number(2), sound.number(4));
            assertTrue(radius >= 4.2 && radius <= 15.8 && sound.number(3) >= 28 && sound.number(3) <= 34, sound.toString());
            assertTrue(sound.decimal(5) >= 0.30F && sound.decimal(5) <= 0.60F
                    && sound.decimal(6) >= 0.62F && sound.decimal(6) <= 0.90F, sound.toString());
        }
        // Stage 0 stretches the waits by 1.8: the first after 10-25 s, the rest 14-41 s apart (on 20-tick samples).
        assertTrue(sounds.get(0).tick() >= 360 && sounds.get(0).tick() <= 920, sounds.toString());
        for (int index = 1; index < sounds.size(); index++) {
            int gap = sounds.get(index).tick() - sounds.get(index - 1).tick();
            assertTrue(gap >= 504 && gap <= 1496, sounds.toString());
        }
    }

    @Test
    void noSoundsUnderTheSkyAboveSeaLevelLessEightOrInTorchlight() {
        // Stage 4 shortens the first wait to at most 425 ticks.
        assertEquals(List.of(), caveSounds(cave(30, true, 4), 460));
        assertEquals(List.of(), caveSounds(cave(55, false, 4), 460));
        cave(30, false, 4).setBlock(new BlockPos(2, 30, 0), "torch");
        assertEquals(List.of(), caveSounds(host, 460));
    }

    @Test
    void leavingTheCaveOrTheGameStartsAFreshFirstWait() {
        cave(30, false, 4);
        assertEquals(1, caveSounds(host, 440).size());
        // Away (on the roof, under the sky) longer than any wait at stage 4, then back: at least 170 ticks to wait.
        host.teleport(0.5, 37, 0.5, 0.0F, 0.0F);
        host.tick(720);
        host.teleport(0.5, 30, 0.5, 0.0F, 0.0F);
        List<Sound> back = caveSounds(host, 460);
        assertTrue(!back.isEmpty() && back.get(0).tick() >= 150, back.toString());
        host.logout();
        host.tick(720);
        host.login();
        List<Sound> again = caveSounds(host, 460);
        assertTrue(!again.isEmpty() && again.get(0).tick() >= 150, again.toString());
    }
}
