// Plain stand-in for Minecraft's GuiGraphics: records each GUI draw as a "draw" line instead of painting pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

import host.Out;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        Out.line("draw fill " + at(x1, y1) + " " + at(x2, y2) + " " + argb(color));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        m_280653_(font, text, x, y, color);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        m_280137_(font, text, x, y, color);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        Out.line("draw text " + at(x, y) + " " + argb(color) + " " + text);
        return x + font.width(text);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    /**
     * Draws the texture region (u, v, uWidth x vHeight, in pixels of a textureWidth x textureHeight texture) stretched
     * over the width x height rectangle at (x, y).
     */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        Out.line("draw blit " + at(x, y) + " " + at(x + width, y + height) + " " + texture + " " + Out.num(u) + " " + Out.num(v)
                + " " + uWidth + "x" + vHeight + " of " + textureWidth + "x" + textureHeight);
    }

    /** Where a point lands on the screen once the pose's transforms apply. */
    private String at(int x, int y) {
        Vector3f point = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0));
        return Math.round(point.x) + " " + Math.round(point.y);
    }

    private static String argb(int color) {
        return String.format("#%08X", color);
    }
}
