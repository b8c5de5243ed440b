/*
 * Turns a GL clear mask into one Vulkan aspect mask per clear to issue, with color first. When
 * both depth and stencil are requested and combinedDepthStencil is set, they merge into one entry;
 * otherwise each gets its own.
 */
package net.calnotix.compat.opengl;

import static org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_STENCIL_BUFFER_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_COLOR_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_DEPTH_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_STENCIL_BIT;

/**
 * Validates a GL clear mask and translates it into Vulkan aspect requests.
 */
public final class GlClearMask {
    private GlClearMask() {
    }

    public static int[] vulkanAspectMasks(int mask, boolean combinedDepthStencil) {
        int supported = GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT | GL_STENCIL_BUFFER_BIT;
        // Zero and any bit outside the three buffer bits are rejected, so the returned array is
        // never empty.
        if (mask == 0 || (mask & ~supported) != 0) {
            throw new IllegalArgumentException("Unsupported GL clear mask: " + mask);
        }

        boolean color = (mask & GL_COLOR_BUFFER_BIT) != 0;
        boolean depth = (mask & GL_DEPTH_BUFFER_BIT) != 0;
        boolean stencil = (mask & GL_STENCIL_BUFFER_BIT) != 0;
        // The count mirrors the branches below so the array is filled exactly. For example, color,
        // depth and stencil give 1+0+1+1 = 3 entries with combined false, and 1+1+0+0 = 2 with
        // combined true.
        int count = (color ? 1 : 0)
                + (depth && stencil && combinedDepthStencil ? 1 : 0)
                + (depth && (!stencil || !combinedDepthStencil) ? 1 : 0)
                + (stencil && (!depth || !combinedDepthStencil) ? 1 : 0);

        int[] aspects = new int[count];
        int index = 0;
        if (color) {
            aspects[index++] = VK_IMAGE_ASPECT_COLOR_BIT;
        }
        if (depth && stencil && combinedDepthStencil) {
            aspects[index++] = VK_IMAGE_ASPECT_DEPTH_BIT | VK_IMAGE_ASPECT_STENCIL_BIT;
        } else {
            if (depth) {
                aspects[index++] = VK_IMAGE_ASPECT_DEPTH_BIT;
            }
            if (stencil) {
                aspects[index++] = VK_IMAGE_ASPECT_STENCIL_BIT;
            }
        }
        return aspects;
    }
}
