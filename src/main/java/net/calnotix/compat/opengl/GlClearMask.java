package net.calnotix.compat.opengl;

import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_COLOR_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_DEPTH_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_STENCIL_BIT;

/**
 * Validates a GL clear mask and translates it into Vulkan aspect requests.
 */
public final class GlClearMask {
    private GlClearMask() {
    }

    /**
     * A zero mask, or any bit outside the three supported ones, throws. When combinedDepthStencil
     * is set and both depth and stencil are requested, they share one DEPTH|STENCIL entry.
     * Example: all three bits give [COLOR, DEPTH|STENCIL] when combined, and three separate
     * entries otherwise.
     */
    public static int[] vulkanAspectMasks(int mask, boolean combinedDepthStencil) {
        // GL color (0x4000), depth (0x100) and stencil (0x400) buffer bits
        int supported = 0x4000 | 0x100 | 0x400;
        if (mask == 0 || (mask & ~supported) != 0) {
            throw new IllegalArgumentException("Unsupported GL clear mask: " + mask);
        }

        boolean color = (mask & 0x4000) != 0;
        boolean depth = (mask & 0x100) != 0;
        boolean stencil = (mask & 0x400) != 0;
        // This count must match the branches below exactly, or the array index overflows or leaves
        // trailing zeros.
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
