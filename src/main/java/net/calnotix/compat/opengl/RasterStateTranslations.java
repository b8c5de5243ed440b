/*
 * Converts GL cull and winding state into Vulkan rasterizer enums, with no state of its own, and
 * throws IllegalArgumentException for any GL value it does not map.
 */
package net.calnotix.compat.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.vulkan.VK10;

/// Pure translations of GL raster state to Vulkan values.
public final class RasterStateTranslations {
    private RasterStateTranslations() {
    }

    /**
     * When culling is disabled, the result is VK_CULL_MODE_NONE before glCullFace is examined, so
     * even an unsupported face value does not throw in that case.
     */
    public static int cullMode(boolean cullEnabled, int glCullFace) {
        if (!cullEnabled) return VK10.VK_CULL_MODE_NONE;
        return switch (glCullFace) {
            case GL11.GL_FRONT -> VK10.VK_CULL_MODE_FRONT_BIT;
            case GL11.GL_BACK -> VK10.VK_CULL_MODE_BACK_BIT;
            case GL11.GL_FRONT_AND_BACK -> VK10.VK_CULL_MODE_FRONT_AND_BACK;
            default -> throw new IllegalArgumentException(
                    "Unsupported GL cull face: " + glCullFace
            );
        };
    }

    // GL winding maps to the opposite Vulkan winding.
    public static int frontFace(int glFrontFace) {
        return switch (glFrontFace) {
            case GL11.GL_CCW -> VK10.VK_FRONT_FACE_CLOCKWISE;
            case GL11.GL_CW -> VK10.VK_FRONT_FACE_COUNTER_CLOCKWISE;
            default -> throw new IllegalArgumentException(
                    "Unsupported GL front face: " + glFrontFace
            );
        };
    }
}
