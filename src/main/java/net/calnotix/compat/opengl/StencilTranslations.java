/*
 * Maps GL depth and stencil comparison functions and stencil operations to Vulkan enums with no
 * state of its own. Neither switch has a fallback, so any unlisted GL value throws
 * IllegalArgumentException instead of yielding a default.
 */
package net.calnotix.compat.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.vulkan.VK10;

/// Pure OpenGL fixed-function-to-Vulkan enum tables.
public final class StencilTranslations {
    private StencilTranslations() {
    }

    /**
     * All eight GL comparison functions map one-to-one onto the Vulkan compare operations with the
     * same meaning.
     */
    public static int compareOp(int glFunction) {
        return switch (glFunction) {
            case GL11.GL_NEVER -> VK10.VK_COMPARE_OP_NEVER;
            case GL11.GL_LESS -> VK10.VK_COMPARE_OP_LESS;
            case GL11.GL_EQUAL -> VK10.VK_COMPARE_OP_EQUAL;
            case GL11.GL_LEQUAL -> VK10.VK_COMPARE_OP_LESS_OR_EQUAL;
            case GL11.GL_GREATER -> VK10.VK_COMPARE_OP_GREATER;
            case GL11.GL_NOTEQUAL -> VK10.VK_COMPARE_OP_NOT_EQUAL;
            case GL11.GL_GEQUAL -> VK10.VK_COMPARE_OP_GREATER_OR_EQUAL;
            case GL11.GL_ALWAYS -> VK10.VK_COMPARE_OP_ALWAYS;
            default -> throw new IllegalArgumentException(
                    "Unsupported GL compare function: " + glFunction
            );
        };
    }

    public static int stencilOp(int glOperation) {
        return switch (glOperation) {
            case GL11.GL_KEEP -> VK10.VK_STENCIL_OP_KEEP;
            case GL11.GL_ZERO -> VK10.VK_STENCIL_OP_ZERO;
            case GL11.GL_REPLACE -> VK10.VK_STENCIL_OP_REPLACE;
            // GL_INCR and GL_DECR saturate while the GL14 wrap variants wrap around. For example,
            // with 8 stencil bits, incrementing 255 leaves 255 under GL_INCR but gives 0 under
            // GL_INCR_WRAP.
            case GL11.GL_INCR -> VK10.VK_STENCIL_OP_INCREMENT_AND_CLAMP;
            case GL11.GL_DECR -> VK10.VK_STENCIL_OP_DECREMENT_AND_CLAMP;
            case GL11.GL_INVERT -> VK10.VK_STENCIL_OP_INVERT;
            case GL14.GL_INCR_WRAP -> VK10.VK_STENCIL_OP_INCREMENT_AND_WRAP;
            case GL14.GL_DECR_WRAP -> VK10.VK_STENCIL_OP_DECREMENT_AND_WRAP;
            default -> throw new IllegalArgumentException(
                    "Unsupported GL stencil operation: " + glOperation
            );
        };
    }
}
