// Plain stand-in for Minecraft's Mth: maths helpers on floats, doubles and angles in degrees.
package net.minecraft.util;

public final class Mth {
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    private Mth() {
    }

    /** Minecraft's sine table: 65536 steps round the circle, so cardinal angles give exact 0 and 1. */
    private static final float[] SIN = new float[65536];

    static {
        for (int i = 0; i < SIN.length; i++) {
            SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
        }
    }

    public static float m_14031_(float radians) {
        return SIN[(int) (radians * 10430.378F) & 65535];
    }

    public static float m_14089_(float radians) {
        return SIN[(int) (radians * 10430.378F + 16384.0F) & 65535];
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return m_14036_(value, min, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static double atan2(double y, double x) {
        return m_14136_(y, x);
    }

    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** Wraps an angle into [-180, 180). */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** Steps from one angle toward another by at most maxDelta degrees, the short way round. */
    public static float m_14148_(float from, float to, float maxDelta) {
        float delta = m_14177_(to - from);
        return from + m_14036_(delta, -maxDelta, maxDelta);
    }

    public static float lerp(float delta, float from, float to) {
        return from + delta * (to - from);
    }

    public static float rotLerp(float delta, float from, float to) {
        return from + delta * m_14177_(to - from);
    }
}
