// Plain stand-in for Minecraft's ParticleOptions: what a particle effect is.
package net.minecraft.core.particles;

public interface ParticleOptions {
    String getName();
}
