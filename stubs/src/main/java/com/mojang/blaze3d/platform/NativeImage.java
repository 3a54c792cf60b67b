// Plain stand-in for Minecraft's NativeImage: a PNG decoded into memory; pixels read back as ABGR ints.
package com.mojang.blaze3d.platform;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width;
    private final int height;
    /** One ABGR int per pixel, row by row from the top-left corner. */
    private int[] pixels;

    private NativeImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** Reads a whole PNG stream; anything else is refused, as the real class does. */
    public static NativeImage m_85058_(InputStream input) throws IOException {
        byte[] bytes = input.readAllBytes();
        if (bytes.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Could not load image: unreadable PNG");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        boolean gray = image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY;
        Raster raster = image.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a;
                int r;
                int g;
                int b;
                if (gray) {
                    // Grey samples are taken as stored; getRGB would pass them through a colour conversion.
                    int bits = image.getColorModel().getComponentSize(0);
                    r = g = b = raster.getSample(x, y, 0) * 255 / ((1 << bits) - 1);
                    a = raster.getNumBands() > 1 ? raster.getSample(x, y, 1) * 255 / ((1 << image.getColorModel().getComponentSize(1)) - 1) : 255;
                } else {
                    int argb = image.getRGB(x, y);
                    a = argb >>> 24;
                    r = argb >> 16 & 0xFF;
                    g = argb >> 8 & 0xFF;
                    b = argb & 0xFF;
                }
                pixels[y * width + x] = a << 24 | b << 16 | g << 8 | r;
            }
        }
        return new NativeImage(width, height, pixels);
    }

    public static NativeImage read(InputStream input) throws IOException {
        return m_85058_(input);
    }

    public int m_84982_() {
        return width;
    }

    public int getWidth() {
        return m_84982_();
    }

    public int m_85084_() {
        return height;
    }

    public int getHeight() {
        return m_85084_();
    }

    /** The pixel as alpha, blue, green, red from the high byte down. */
    public int m_84985_(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return pixels[y * width + x];
    }

    public int getPixelRGBA(int x, int y) {
        return m_84985_(x, y);
    }

    @Override
    public void close() {
        pixels = null;
    }
}
