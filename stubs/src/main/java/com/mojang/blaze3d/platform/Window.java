// Plain stand-in for Minecraft's Window: the game window, 854 by 480 pixels at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static final int GUI_SCALE = 2;

    public int m_85445_() {
        return WIDTH / GUI_SCALE;
    }

    public int getGuiScaledWidth() {
        return m_85445_();
    }

    public int m_85446_() {
        return HEIGHT / GUI_SCALE;
    }

    public int getGuiScaledHeight() {
        return m_85446_();
    }
}
