// Plain stand-in for Minecraft's OverlayTexture: packed overlay coordinates (hurt tint and white flash).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No white flash (u 0) and no red hurt tint (v 10), packed as u | v << 16. */
    public static final int f_118083_ = 10 << 16;
}
