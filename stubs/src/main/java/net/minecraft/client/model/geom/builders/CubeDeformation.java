// Plain stand-in for Minecraft's CubeDeformation: how far a cube grows (or shrinks) on each side, in pixels.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float grow) {
        this.growX = grow;
        this.growY = grow;
        this.growZ = grow;
    }
}
