/*
 * Shows a timed full-screen broadcast overlay on the client. start picks one of four message sets,
 * sets a shared countdown and plays the matching sound. The tick handler decrements that countdown
 * once per END phase unless m_91104_ is true. The overlay handler derives elapsed ticks from the
 * countdown and draws static, a frame, and then either a calibration card or the message. start
 * ignores calls while the countdown is positive, so only one broadcast runs at a time.
 */
package com.norvivex.palewatcher.client;

import com.norvivex.palewatcher.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher", value = Dist.CLIENT)
public final class EmergencyBroadcastClient {
    /**
     * Length in client ticks; during a broadcast, elapsed runs from 0 to 309.
     */
    private static final int DURATION = 310;
    private static final String[][] MESSAGES = {
            {"REMAIN INDOORS", "CLOSE EVERY WINDOW", "DO NOT ACKNOWLEDGE THE FACE", "IT LEARNS WHEN OBSERVED"},
            {"IMMEDIATE SHELTER WARNING", "EXTINGUISH ALL EXTERIOR LIGHTS", "DO NOT ANSWER KNOCKING", "IT HAS ALREADY SEEN YOUR LIGHT"},
            {"VISUAL CONTACT IS PROHIBITED", "COVER ALL WINDOWS", "IGNORE FAMILIAR VOICES OUTSIDE", "DO NOT CONFIRM YOUR LOCATION"},
            {"MESSAGE FOR CURRENT OCCUPANT", "YOUR RESIDENCE IS UNDER OBSERVATION", "REMAIN STILL", "WAIT FOR THE SIGNAL TO END"}
    };

    /**
     * Shared countdown, where zero means idle; start, the tick handler and the render handler all
     * read it.
     */
    private static int ticksRemaining;
    private static int variant;

    public static void start(int variantIndex) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || ticksRemaining > 0) {
            return;
        }
        // floorMod maps any index, including negative ones, onto the four sets: -1 becomes 3 and 6
        // becomes 2.
        variant = Math.floorMod(variantIndex, MESSAGES.length);
        ticksRemaining = DURATION;
        minecraft.m_91397_().m_120186_();
        minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.emergencyBroadcast(variant).get(), 1.0F, 1.0F));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick decrements at most once.
        if (event.phase != TickEvent.Phase.END || ticksRemaining <= 0 || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        ticksRemaining--;
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        if (ticksRemaining <= 0) {
            return;
        }
        int elapsed = DURATION - ticksRemaining;
        GuiGraphics g = event.getGuiGraphics();
        int w = event.getWindow().m_85445_();
        int h = event.getWindow().m_85446_();
        Minecraft minecraft = Minecraft.m_91087_();
        g.m_280509_(0, 0, w, h, 0xF4080808);
        drawStatic(g, w, h, elapsed);
        drawFrame(g, w, h);
        // The calibration card fills elapsed 0–37 and 283–309, the first 38 and last 27 ticks,
        // bracketing the message.
        if (elapsed < 38 || elapsed > 282) {
            drawCalibration(g, minecraft, w, h, elapsed);
            return;
        }
        MutableComponent title = Component.m_237113_("EMERGENCY BROADCAST SYSTEM")
                .m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD);
        g.m_280653_(minecraft.f_91062_, title, w / 2, Math.max(20, h / 7), 0xFFF0F0E8);
        g.m_280509_(w / 8, h / 7 + 16, w * 7 / 8, h / 7 + 18, 0xFFD8D8CE);
        String[] lines = MESSAGES[variant];
        // Lines appear one per 38 ticks: elapsed 38–85 shows one line and 86 shows two. From 162
        // on, all four show. Integer division truncates toward zero, so elapsed 38–47 still yields
        // 1.
        int visible = Mth.m_14045_((elapsed - 48) / 38 + 1, 1, lines.length);
        int y = h / 2 - 37;
        for (int i = 0; i < visible; i++) {
            int color = i == 0 ? 0xFFF2F2EA : 0xFFD0D0C8;
            float scale = i == 0 ? 1.38F : 1.08F;
            drawScaledCentered(g, minecraft, lines[i], w / 2.0F, y + i * 27, color, scale);
        }
        // Blinks in 12-tick halves: shown at elapsed 0–11 and hidden at 12–23.
        if (((elapsed / 12) % 2) == 0) {
            g.m_280137_(minecraft.f_91062_, "THIS IS NOT A TEST", w / 2, h - Math.max(28, h / 8), 0xFFE5E5DC);
        }
        g.m_280056_(minecraft.f_91062_, "LOCAL AUTHORITY // SIGNAL 07", 12, h - 18, 0xFF9A9A92, false);
    }

    private static void drawFrame(GuiGraphics g, int w, int h) {
        // The inset scales with the smaller screen side but stays at least 7; a side of 480 gives
        // 16.
        int inset = Math.max(7, Math.min(w, h) / 30);
        int color = 0xFFBEBEB6;
        g.m_280509_(inset, inset, w - inset, inset + 2, color);
        g.m_280509_(inset, h - inset - 2, w - inset, h - inset, color);
        g.m_280509_(inset, inset, inset + 2, h - inset, color);
        g.m_280509_(w - inset - 2, inset, w - inset, h - inset, color);
    }

    private static void drawCalibration(GuiGraphics g, Minecraft minecraft, int w, int h, int elapsed) {
        int cx = w / 2;
        int cy = h / 2;
        int radius = Math.max(38, Math.min(w, h) / 5);
        g.m_280509_(cx - radius, cy - radius, cx + radius, cy + radius, 0xFF161616);
        g.m_280509_(cx - radius, cy - 2, cx + radius, cy + 2, 0xFFD4D4CC);
        g.m_280509_(cx - 2, cy - radius, cx + 2, cy + radius, 0xFFD4D4CC);
        // The centre square cycles through grey levels 150–229, stepping 9 per tick and wrapping.
        int shade = 150 + Math.floorMod(elapsed * 9, 80);
        g.m_280509_(cx - 24, cy - 24, cx + 24, cy + 24, 0xFF000000 | (shade << 16) | (shade << 8) | shade);
        g.m_280137_(minecraft.f_91062_, "CIVIL SIGNAL 07", cx, cy + radius + 14, 0xFFE0E0D8);
    }

    private static void drawScaledCentered(GuiGraphics g, Minecraft minecraft, String text, float x, int y,
                                           int color, float scale) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        // Coordinates are divided by scale to cancel the scaling applied to the pose just above,
        // so the text centres on the given unscaled x and y.
        int scaledX = (int) (x / scale);
        int scaledY = (int) (y / scale);
        g.m_280137_(minecraft.f_91062_, text, scaledX, scaledY, color);
        g.m_280168_().m_85849_();
    }

    private static void drawStatic(GuiGraphics g, int w, int h, int elapsed) {
        // Scanlines fall every 4 rows, and their start row shifts with elapsed & 3, so they crawl
        // over a 4-tick cycle.
        for (int y = elapsed & 3; y < h; y += 4) {
            g.m_280509_(0, y, w, y + 1, 0x18000000);
        }
        for (int i = 0; i < 18; i++) {
            int random = hash(elapsed, i);
            // Each of the 18 streaks takes x, y and width from separate bit ranges of one hash.
            // Math.max(1, …) avoids a zero divisor when the window has no size.
            int x = Math.floorMod(random, Math.max(1, w));
            int y = Math.floorMod(random >>> 9, Math.max(1, h));
            int width = 3 + Math.floorMod(random >>> 18, Math.max(4, w / 8));
            int color = (random & 1) == 0 ? 0x1CFFFFFF : 0x26000000;
            g.m_280509_(x, y, Math.min(w, x + width), Math.min(h, y + 1), color);
        }
        // Whole-screen flash every 47 ticks, elapsed 0 included.
        if ((elapsed % 47) == 0) {
            g.m_280509_(0, 0, w, h, 0x22FFFFFF);
        }
    }

    /**
     * A repeatable mix of frame and index, so streaks stay fixed within a frame and move between
     * frames; int overflow is part of the mixing.
     */
    private static int hash(int frame, int index) {
        int value = frame * 73244475 + index * 295559667;
        value = (value ^ (value >>> 16)) * 73244475;
        return value ^ (value >>> 16);
    }

    private EmergencyBroadcastClient() {
    }
}
