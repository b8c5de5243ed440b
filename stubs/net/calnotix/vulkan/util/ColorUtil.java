// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.util.ColorUtil (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.util;

public class ColorUtil {
    /** Swaps the first and third bytes of a packed pixel (B<->R), keeping G and A. */
    public static int BGRAtoRGBA(int color) {
        return (color & 0xFF00FF00) | ((color & 0xFF) << 16) | ((color >> 16) & 0xFF);
    }

    /** Float-channel packing of 0xAARRGGBB colours. */
    public static class ARGB {

        public static float unpackA(int color) {
            return (color >>> 24 & 0xFF) / 255.0F;
        }

        public static float unpackR(int color) {
            return (color >> 16 & 0xFF) / 255.0F;
        }

        public static float unpackG(int color) {
            return (color >> 8 & 0xFF) / 255.0F;
        }

        public static float unpackB(int color) {
            return (color & 0xFF) / 255.0F;
        }

        public static int pack(float red, float green, float blue, float alpha) {
            return (int) (alpha * 255.0F) << 24 | (int) (red * 255.0F) << 16 | (int) (green * 255.0F) << 8 | (int) (blue * 255.0F);
        }
    }
}
