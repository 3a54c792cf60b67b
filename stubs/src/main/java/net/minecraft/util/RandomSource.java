// Plain stand-in for Minecraft's RandomSource: a random number generator. Each new one takes its seed from one
// shared generator, so a host seeded once replays the same run.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private static Random seeds = new Random();
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    /** The host calls this before anything else draws a number. */
    public static void seedAll(long seed) {
        seeds = new Random(seed);
    }

    public static RandomSource m_216327_() {
        return new RandomSource(seeds.nextLong());
    }

    public boolean m_188499_() {
        return random.nextBoolean();
    }

    public double m_188500_() {
        return random.nextDouble();
    }

    public float m_188501_() {
        return random.nextFloat();
    }

    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }
}
