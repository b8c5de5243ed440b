// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.PipelineState (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.shader;

public class PipelineState {
    /**
     * A packed blend state: bit 0 enable, then 5-bit Vulkan blend factors (source RGB at bit 1,
     * destination RGB at 6, source alpha at 11, destination alpha at 16) and 3-bit blend ops (RGB at
     * 21, alpha at 24).
     */
    public static class BlendState {
        public static boolean enable(int state) {
            return (state & 1) != 0;
        }

        public static int getSrcRgbFactor(int state) {
            return state >>> 1 & 31;
        }

        public static int getDstRgbFactor(int state) {
            return state >>> 6 & 31;
        }

        public static int getSrcAlphaFactor(int state) {
            return state >>> 11 & 31;
        }

        public static int getDstAlphaFactor(int state) {
            return state >>> 16 & 31;
        }

        public static int blendOp(int state) {
            return state >>> 21 & 7;
        }

        public static int blendAlphaOp(int state) {
            return state >>> 24 & 7;
        }
    }
}
