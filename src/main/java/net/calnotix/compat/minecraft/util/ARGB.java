package net.calnotix.compat.minecraft.util;

/**
 * Packed 32-bit colour helpers, alpha in the top byte, then red, green and blue.
 */
public final class ARGB {
    private ARGB() {
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
