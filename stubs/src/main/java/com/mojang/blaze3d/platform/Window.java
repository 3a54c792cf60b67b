// Plain stand-in for Minecraft's Window: the game window, 854 by 480 pixels at GUI scale 2, backed by a real hidden GLFW window.
package com.mojang.blaze3d.platform;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class Window {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static final int GUI_SCALE = 2;
    private static final String TITLE = "Minecraft* 1.20.1";

    /** The game's one window lives as long as the process: a new world doesn't open another. */
    private static long handle;

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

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

    /** The GLFW window handle. GLFW needs a display (run under xvfb-run where there is none). */
    public long getWindow() {
        if (handle == 0L) {
            if (!GLFW.glfwInit()) {
                throw new IllegalStateException("Failed to initialize GLFW: " + glfwError());
            }
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            long created = GLFW.glfwCreateWindow(WIDTH, HEIGHT, TITLE, MemoryUtil.NULL, MemoryUtil.NULL);
            if (created == MemoryUtil.NULL) {
                throw new IllegalStateException("Failed to create the GLFW window: " + glfwError());
            }
            handle = created;
        }
        return handle;
    }

    private static String glfwError() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer description = stack.mallocPointer(1);
            int code = GLFW.glfwGetError(description);
            if (code == GLFW.GLFW_NO_ERROR || description.get(0) == MemoryUtil.NULL) {
                return "no GLFW error reported";
            }
            return String.format("GLFW error 0x%X: %s", code, MemoryUtil.memUTF8(description.get(0)));
        }
    }
}
