package com.norvivex.palewatcher.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.norvivex.palewatcher.world.entity.CollectorEntity;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.norvivex.palewatcher.Scenes;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;
import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFWNativeX11;

public class ClientForgeEventsTest {
    private static final String FACE_BLIT = "palewatcher:textures/entity/pale_watcher_head_peek.png";
    private static final BlockPos BED = new BlockPos(2, 64, -2);
    /** At night, a 5x5 plank room around the player with its door south, a chest and a bed; the player lies down. */
    private static Host asleep() {
        Host host = Host.start(1);
        host.fill(new BlockPos(-12, 56, -12), new BlockPos(12, 63, 12), "grass_block");
        host.fill(new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), "oak_planks");
        host.fill(new BlockPos(-2, 64, -2), new BlockPos(2, 66, 2), "air");
        host.setBlock(new BlockPos(0, 64, 3), "oak_door[facing=south]");
        host.setBlock(new BlockPos(-2, 64, -2), "chest");
        host.setBlock(BED, "red_bed[facing=north]");
        host.level.setDayTime(14000);
        Out.take();
        host.use(BED);
        return host;
    }

    /** The lines one frame draws. */
    private static List<String> frame(Host host) {
        Out.take();
        host.frame();
        return Out.take().stream().filter(line -> line.startsWith("draw ")).toList();
    }

    /** The player, where they stand, turns to the yaw; a tick passes and a frame is drawn. */
    private static List<String> turnTo(Host host, float yaw) {
        host.teleport(0.5, 64, 0.5, yaw, 0);
        host.tick();
        return frame(host);
    }

    /** A close-face watcher stands a step behind the player, who has been warned of it (8 ticks). */
    private static Host warned() {
        Host host = Scenes.meadow();
        host.command("/palewatcher lookbehind");
        host.tick(8);
        return host;
    }

    private static boolean warns(List<String> drawn) {
        return drawn.stream().anyMatch(line -> line.endsWith(" LOOK BEHIND YOU"));
    }

    private static boolean showsFace(List<String> drawn) {
        return drawn.stream().anyMatch(line -> line.startsWith("draw blit") && line.contains(FACE_BLIT));
    }

    /** Forces a rush on the meadow: the player sees the watcher once, then looks away until it rushes. */
    public static PaleWatcherEntity rushing(Host host) {
        host.command("/palewatcher rush");
        host.teleport(0.5, 64, 0.5, 180, 0);
        host.tick();
        host.teleport(0.5, 64, 0.5, 0, 0);
        PaleWatcherEntity watcher = host.level.m_6443_(PaleWatcherEntity.class, host.player.m_20191_().m_82400_(64.0),
                entity -> true).get(0);
        for (int tick = 0; tick < 120 && watcher.getWatcherState() != 2; tick++) {
            host.tick();
        }
        assertEquals(2, watcher.getWatcherState());
        return watcher;
    }

    @Test
    void lookBehindWarnsThenTheTurnedPlayerSeesTheCloseFaceAndIsPulledTowardIt() {
        Host host = Scenes.meadow();
        host.command("/palewatcher lookbehind");
        // The warning shows from the 8th tick and blinks off for the 16th and 17th.
        List<Boolean> warned = new ArrayList<>();
        for (int tick = 1; tick <= 18; tick++) {
            host.tick();
            List<String> drawn = frame(host);
            warned.add(warns(drawn));
            assertFalse(showsFace(drawn));
        }
        List<Boolean> expected = new ArrayList<>();
        for (int tick = 1; tick <= 18; tick++) {
            expected.add(tick >= 8 && tick != 16 && tick != 17);
        }
        assertEquals(expected, warned);

        // The watcher stands north (yaw 180); the player turns to yaw 170, across the wrap from -180.
        host.teleport(0.5, 64, 0.5, 170, 0);
        for (int tick = 1; tick <= 3; tick++) {
            host.tick();
            List<String> drawn = frame(host);
            assertTrue(showsFace(drawn) && !warns(drawn), drawn.toString());
            assertEquals(170.0F, host.client.player.m_146908_());
        }
        // From the fourth tick the view is pulled 40 % of the way to the face, the short way round.
        host.tick();
        assertEquals(174.0F, host.client.player.m_146908_(), 1e-3F);
        assertEquals(0.97F, host.client.player.m_146909_(), 0.01F);
        assertEquals(170.0F, host.player.m_146908_());
        // The client's turn reaches the server player with the next tick.
        host.tick();
        assertEquals(174.0F, host.player.m_146908_(), 1e-3F);
        assertEquals(0.97F, host.player.m_146909_(), 0.01F);
        assertTrue(host.client.player.m_146908_() > 174.0F && host.client.player.m_146908_() < 180.0F);
    }

    @Test
    void theFaceLocksOnlyWhenThePlayerFacesWithinAbout77DegreesAndThenHoldsAsTheyLookAway() {
        Host host = warned();
        // Yaw 100 is 80 degrees off the watcher to the north: still only the warning.
        List<String> drawn = turnTo(host, 100);
        assertTrue(warns(drawn) && !showsFace(drawn), drawn.toString());
        assertTrue(showsFace(turnTo(host, 105)));
        drawn = turnTo(host, 0);
        assertTrue(showsFace(drawn) && !warns(drawn), drawn.toString());
    }

    @Test
    void aNewCloseFaceWatcherStartsTheWarningOver() {
        Host host = warned();
        assertTrue(showsFace(turnTo(host, 180)));

        // The command replaces the watcher with one behind the player's new look.
        host.command("/palewatcher lookbehind");
        for (int tick = 1; tick <= 7; tick++) {
            host.tick();
            assertEquals(List.of(), frame(host));
        }
        host.tick();
        assertTrue(warns(frame(host)));
    }

    @Test
    void aRushingWatcherShowsRunAndHowManyBlocksAwayItIs() {
        Host host = Scenes.meadow();
        host.command("/palewatcher rush");
        assertEquals(List.of(), frame(host));
        rushing(host);
        List<String> drawn = frame(host);
        assertEquals(2, drawn.size(), drawn.toString());
        assertTrue(drawn.get(0).matches("draw text \\d+ \\d+ #FFFF1111 RUN"), drawn.get(0));
        assertTrue(drawn.get(1).matches("draw text \\d+ 202 #FFFF3333 14 blocks away"), drawn.get(1));
    }

    @Test
    void runShowsOnlyWithin50Blocks() {
        Host host = Scenes.meadow();
        PaleWatcherEntity watcher = rushing(host);
        host.teleport(watcher.m_20185_(), watcher.m_20186_(), watcher.m_20189_() + 50.2, 0, 0);
        assertEquals(List.of(), frame(host));
    }

    @Test
    void theVisitingCollectorBlinksThreeTimesAtTheSleeperFromItsBedside() {
        Host host = asleep();
        host.command("/collector visit");
        CollectorEntity collector = host.level.m_6443_(CollectorEntity.class, host.player.m_20191_().m_82400_(32.0), entity -> true).get(0);
        for (int tick = 0; tick < 400 && collector.getCollectorPhase() != CollectorEntity.PHASE_BEDSIDE_INSPECTING; tick++) {
            host.tick();
        }
        // Per scene tick of the inspection, the height of the top lid (0: no lid drawn).
        List<Integer> blinking = new ArrayList<>();
        List<Integer> firstBlink = new ArrayList<>();
        while (collector.getCollectorPhase() == CollectorEntity.PHASE_BEDSIDE_INSPECTING) {
            List<String> drawn = frame(host);
            int lid = drawn.isEmpty() ? 0 : Integer.parseInt(drawn.get(0).split(" ")[5]);
            if (lid > 0) {
                blinking.add(collector.getSceneTick());
                assertEquals("draw fill 0 " + (240 - lid) + " 427 240 #FF000000", drawn.get(1));
                assertEquals(lid == 122 ? 3 : 2, drawn.size(), drawn.toString());
            }
            if (collector.getSceneTick() >= 30 && collector.getSceneTick() <= 41) {
                firstBlink.add(lid);
            }
            host.tick();
        }
        assertEquals(List.of(0, 32, 90, 122, 122, 122, 122, 122, 103, 61, 19, 0), firstBlink);
        List<Integer> expected = new ArrayList<>();
        for (int start : new int[]{31, 63, 95}) {
            for (int tick = start; tick < start + 10; tick++) {
                expected.add(tick);
            }
        }
        assertEquals(expected, blinking);
    }

    @Test
    void whileThePlayerSleepsTheNightThatCannotPassIsNotAnnounced() {
        asleep();
        // Lying down raised the sleeping rule past 100 %, so the server sent the message; the client kept it hidden.
        assertEquals(List.of("sleep Dev at 2 64 -3"), Out.take());
    }

    @Test
    void otherMessagesToTheSleeperStillShow() {
        Host host = asleep();
        Out.take();
        host.command("/collector visit");
        assertTrue(Out.take().contains("chat Something is outside the door."));
    }

    @Test
    void theGameWindowWearsTheModsIcon() throws IOException {
        Host host = Host.start(1);
        host.tick();
        BufferedImage icon = ImageIO.read(getClass().getResource("/assets/palewatcher/textures/gui/window_icon.png"));
        List<Long> expected = new ArrayList<>(List.of((long) icon.getWidth(), (long) icon.getHeight()));
        for (int y = 0; y < icon.getHeight(); y++) {
            for (int x = 0; x < icon.getWidth(); x++) {
                expected.add(icon.getRGB(x, y) & 0xFFFFFFFFL);
            }
        }
        assertEquals(expected, windowIcon(GLFWNativeX11.glfwGetX11Window(host.client.getWindow().getWindow())));
    }

    /** The window's _NET_WM_ICON as the X server holds it: width, height, then one ARGB value per pixel. */
    private static List<Long> windowIcon(long window) {
        X11 x11 = X11.INSTANCE;
        X11.Display display = x11.XOpenDisplay(null);
        try {
            X11.AtomByReference type = new X11.AtomByReference();
            IntByReference format = new IntByReference();
            NativeLongByReference count = new NativeLongByReference();
            NativeLongByReference left = new NativeLongByReference();
            PointerByReference data = new PointerByReference();
            x11.XGetWindowProperty(display, new X11.Window(window), x11.XInternAtom(display, "_NET_WM_ICON", false),
                    new NativeLong(0), new NativeLong(1 << 20), false, X11.XA_CARDINAL, type, format, count, left, data);
            List<Long> values = new ArrayList<>();
            Pointer values32 = data.getValue();
            for (int i = 0; i < count.getValue().intValue(); i++) {
                values.add(values32.getNativeLong((long) i * Native.LONG_SIZE).longValue() & 0xFFFFFFFFL);
            }
            if (values32 != null) {
                x11.XFree(values32);
            }
            return values;
        } finally {
            x11.XCloseDisplay(display);
        }
    }
}
