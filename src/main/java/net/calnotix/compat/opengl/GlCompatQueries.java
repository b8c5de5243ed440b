package net.calnotix.compat.opengl;

import net.calnotix.vulkan.VRenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Answers integer queries. Viewport and scissor box return four ints; a fixed list of codes
 * returns one scalar each.
 */
public final class GlCompatQueries {
    /**
     * Reported as the context version 3.0 through scalar().
     */
    public static final int COMPATIBILITY_MAJOR = 3;
    public static final int COMPATIBILITY_MINOR = 0;

    private GlCompatQueries() {
    }

    /**
     * Callers size their output from this value; 0 means writeInteger will reject the query.
     */
    public static int integerComponentCount(int query) {
        // Viewport and scissor box are written as four integers.
        if (query == GL11.GL_VIEWPORT || query == GL11.GL_SCISSOR_BOX) {
            return 4;
        }
        return isSupportedScalar(query) ? 1 : 0;
    }

    public static boolean writeInteger(int parameter, long values) {
        // A null pointer records GL_INVALID_VALUE and an unsupported code records GL_INVALID_ENUM.
        // On either failure nothing is written.
        if (values == 0L) {
            VRenderSystem.getCompatState().errors().record(GL11.GL_INVALID_VALUE);
            return false;
        }
        // The layout is x, y, width, height at byte offsets 0, 4, 8 and 12.
        if (parameter == GL11.GL_VIEWPORT) {
            MemoryUtil.memPutInt(values, VRenderSystem.getCompatState().viewportX());
            MemoryUtil.memPutInt(values + Integer.BYTES,
                    VRenderSystem.getCompatState().viewportY());
            MemoryUtil.memPutInt(values + 2L * Integer.BYTES,
                    VRenderSystem.getCompatState().viewportWidth());
            MemoryUtil.memPutInt(values + 3L * Integer.BYTES,
                    VRenderSystem.getCompatState().viewportHeight());
            return true;
        }
        if (parameter == GL11.GL_SCISSOR_BOX) {
            MemoryUtil.memPutInt(values, VRenderSystem.getCompatState().scissorX());
            MemoryUtil.memPutInt(values + Integer.BYTES,
                    VRenderSystem.getCompatState().scissorY());
            MemoryUtil.memPutInt(values + 2L * Integer.BYTES,
                    VRenderSystem.getCompatState().scissorWidth());
            MemoryUtil.memPutInt(values + 3L * Integer.BYTES,
                    VRenderSystem.getCompatState().scissorHeight());
            return true;
        }
        if (!isSupportedScalar(parameter)) {
            VRenderSystem.getCompatState().errors().record(GL11.GL_INVALID_ENUM);
            return false;
        }
        MemoryUtil.memPutInt(values, scalar(parameter));
        return true;
    }

    /**
     * This method performs no support check. Codes that are not answered by a constant fall
     * through to compat state's getInteger.
     */
    public static int scalar(int parameter) {
        if (parameter == 33307) {
            return COMPATIBILITY_MAJOR;
        }
        if (parameter == 33308) {
            return COMPATIBILITY_MINOR;
        }
        if (parameter == 33309
                || parameter == 33310
                || parameter == 37158) {
            return 0;
        }
        if (parameter == GL11.GL_MAX_TEXTURE_SIZE) {
            return VRenderSystem.maxSupportedTextureSize();
        }
        return VRenderSystem.getCompatState().getInteger(parameter);
    }

    /**
     * Must stay in step with scalar(). A code missing here is rejected by writeInteger even when
     * scalar() could answer it.
     */
    private static boolean isSupportedScalar(int parameter) {
        return parameter == 33307
                || parameter == 33308
                || parameter == 33309
                || parameter == 33310
                || parameter == 37158
                || parameter == GL11.GL_MAX_TEXTURE_SIZE
                || parameter == 34016
                || parameter == 32873
                || parameter == 34964
                || parameter == 34965
                || parameter == 34229
                || parameter == 36006
                || parameter == 36010
                || parameter == 36007
                || parameter == 35725
                || parameter == 2932
                || parameter == 2930
                || parameter == 32969
                || parameter == 32968
                || parameter == 32971
                || parameter == 32970
                || parameter == 32777
                || parameter == 34877
                || parameter == 2962
                || parameter == 2967
                || parameter == 2963
                || parameter == 2968
                || parameter == 34816
                || parameter == 36003
                || parameter == 36004
                || parameter == 36005
                || parameter == 2885
                || parameter == 2886
                || parameter == 2961
                || parameter == 3333
                || parameter == 3317
                || parameter == 3330
                || parameter == 3314
                || parameter == 3332
                || parameter == 3316
                || parameter == 3331
                || parameter == 3315;
    }
}
