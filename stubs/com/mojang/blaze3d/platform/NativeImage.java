// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.NativeImage (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.platform;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import java.io.IOException;
import java.nio.file.Path;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored here: pixels live in a zero-filled Java int array, not the native
     * memory Minecraft's NativeImage allocates.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * ABGR packed, as the host stores it.
     */
    public int getPixelRGBA(int x, int y) {
        // No bounds check here, so an x past the width reads the next row, where Minecraft's
        // throws IllegalArgumentException.
        return this.pixels[x + y * this.width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        this.pixels[x + y * this.width] = abgr;
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage encoded = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                encoded.setRGB(x, y, swapRedBlue(getPixelRGBA(x, y)));
            }
        }
        ImageIO.write(encoded, "png", path.toFile());
    }

    @Override
    public void close() {
        this.pixels = null;
    }

    public enum InternalGlFormat {
        RGBA,
        RGB,
        RG,
        RED
    }

    /**
     * Decodes a PNG into ABGR pixels.
     */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Unsupported image data");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < decoded.getHeight(); y++) {
            for (int x = 0; x < decoded.getWidth(); x++) {
                image.setPixelRGBA(x, y, swapRedBlue(decoded.getRGB(x, y)));
            }
        }
        return image;
    }

    /** ARGB to ABGR and back: red and blue change places. */
    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | (color & 0xFF) << 16 | (color >> 16) & 0xFF;
    }
}
