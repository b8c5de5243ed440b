// Stand-in for the Vulkan renderer core's net.calnotix.render.vertex.format.I32_SNorm (not rebuilt): only what CalnoTix calls.
package net.calnotix.render.vertex.format;

public final class I32_SNorm {
    private I32_SNorm() {
    }

    /**
     * Signed bytes x | y << 8 | z << 16, each clamp(v, -1, 1) * 127; the top byte stays 0.
     */
    public static int packNormal(float x, float y, float z) {
        return (pack(x) & 0xFF) | (pack(y) & 0xFF) << 8 | (pack(z) & 0xFF) << 16;
    }

    private static byte pack(float value) {
        return (byte) (Math.max(-1.0f, Math.min(1.0f, value)) * 127.0f);
    }
}
