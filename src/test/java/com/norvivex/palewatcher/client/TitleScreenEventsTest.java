/*
 * Opens the title screen once on a started host and inspects the widget and draw lines it logs.
 * The vanilla buttons are moved and resized, and Realms and Mods are hidden. The splash text is
 * cleared. The screen is drawn with the mod's background, brand and menu button textures, shaded
 * fills and its own labels instead of the vanilla ones.
 */
package com.norvivex.palewatcher.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;
import host.Out;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;

class TitleScreenEventsTest {
    @Test
    void theTitleScreenIsRearrangedAndDrawnCursed() throws ReflectiveOperationException {
        Host host = Host.start(1);
        // Discards startup output, so the lines read next come only from opening and drawing the
        // title screen.
        Out.take();
        TitleScreen screen = host.title();
        List<String> lines = Out.take();

        assertTrue(lines.containsAll(List.of(
                "widget Singleplayer at 131 114 164x20 visible",
                "widget Multiplayer at 131 137 164x20 visible",
                "widget Options... at 131 160 164x20 visible",
                "widget Quit Game at 131 183 164x20 visible",
                "widget Minecraft Realms at 113 156 98x20 hidden",
                "widget Mods at 215 156 98x20 hidden",
                "widget Language at 10 210 20x20 visible",
                "widget Accessibility at 34 210 20x20 visible")), lines.toString());
        // The splash has no public accessor, so the test reads the private field by reflection;
        // null means no splash was picked.
        var splash = TitleScreen.class.getDeclaredField("splash");
        splash.setAccessible(true);
        assertNull(splash.get(screen));

        assertTrue(lines.contains("draw blit 0 0 427 240 palewatcher:textures/gui/title_background.png 0.00 0.00 512x768 of 512x768"));
        assertTrue(lines.stream().anyMatch(line -> line.contains("palewatcher:textures/gui/title_brand.png")));
        // Keeps only the button backgrounds and their labels: each button blits a 512x64 strip of
        // title_menu.png, v stepping by 64 from one button to the next, and its label follows in
        // the pale text colour.
        List<String> buttons = lines.stream().filter(line -> line.contains("title_menu.png") || line.contains("#FFE8E0D8")).toList();
        assertEquals(List.of(
                "draw blit 113 112 313 137 palewatcher:textures/gui/title_menu.png 0.00 0.00 512x64 of 512x768",
                "draw text 201 120 #FFE8E0D8 PLAY",
                "draw blit 113 135 313 160 palewatcher:textures/gui/title_menu.png 0.00 64.00 512x64 of 512x768",
                "draw text 180 143 #FFE8E0D8 MULTIPLAYER",
                "draw blit 113 158 313 183 palewatcher:textures/gui/title_menu.png 0.00 128.00 512x64 of 512x768",
                "draw text 192 166 #FFE8E0D8 OPTIONS",
                "draw blit 113 181 313 206 palewatcher:textures/gui/title_menu.png 0.00 192.00 512x64 of 512x768",
                "draw text 201 189 #FFE8E0D8 QUIT"), buttons);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("draw text") && line.contains("#77B30000")));
        assertEquals(12, lines.stream().filter(line -> line.startsWith("draw fill") && line.endsWith("#99000000")).count());
        assertTrue(lines.stream().noneMatch(line -> line.endsWith("Singleplayer")));
    }
}
