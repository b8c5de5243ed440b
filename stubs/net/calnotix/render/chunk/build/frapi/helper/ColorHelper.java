// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.build.frapi.helper.ColorHelper (not rebuilt): only what CalnoTix calls.
package net.calnotix.render.chunk.build.frapi.helper;

public final class ColorHelper {
    private ColorHelper() {
    }

    /** Vanilla vertex colours are ABGR packed; swaps red and blue to give ARGB. */
    public static int fromVanillaColor(int abgr) {
        return (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF);
    }

    /** ARGB back to the vanilla ABGR packing. */
    public static int toVanillaColor(int argb) {
        return (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16 & 0xFF);
    }
}
