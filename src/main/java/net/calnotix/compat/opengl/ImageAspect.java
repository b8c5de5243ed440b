/*
 * Names which parts of an image an operation touches and carries the matching Vulkan aspect
 * bitmask, with DEPTH_STENCIL holding both bits ORed together. hasDepth and hasStencil test enum
 * identity, so DEPTH_STENCIL answers true to both. forVulkanFormat picks the aspect from a depth
 * or stencil format, and any other format value becomes COLOR.
 */
package net.calnotix.compat.opengl;

import org.lwjgl.vulkan.VK10;

/// Image aspect together with its Vulkan aspect mask.
public enum ImageAspect {
    COLOR(VK10.VK_IMAGE_ASPECT_COLOR_BIT),
    DEPTH(VK10.VK_IMAGE_ASPECT_DEPTH_BIT),
    STENCIL(VK10.VK_IMAGE_ASPECT_STENCIL_BIT),
    DEPTH_STENCIL(VK10.VK_IMAGE_ASPECT_DEPTH_BIT
            | VK10.VK_IMAGE_ASPECT_STENCIL_BIT);

    private final int vulkanMask;

    ImageAspect(int vulkanMask) {
        this.vulkanMask = vulkanMask;
    }

    public int vulkanMask() {
        return vulkanMask;
    }

    public boolean hasDepth() {
        return this == DEPTH || this == DEPTH_STENCIL;
    }

    public boolean hasStencil() {
        return this == STENCIL || this == DEPTH_STENCIL;
    }

    /// Derives the aspect from the Vulkan attachment format; unlisted formats
    /// are treated as color.
    public static ImageAspect forVulkanFormat(int vulkanFormat) {
        return switch (vulkanFormat) {
            case VK10.VK_FORMAT_D16_UNORM -> DEPTH;
            // X8_D24 carries only depth; its padding byte is not a stencil aspect.
            case VK10.VK_FORMAT_X8_D24_UNORM_PACK32 -> DEPTH;
            case VK10.VK_FORMAT_D32_SFLOAT -> DEPTH;
            case VK10.VK_FORMAT_S8_UINT -> STENCIL;
            case VK10.VK_FORMAT_D24_UNORM_S8_UINT -> DEPTH_STENCIL;
            case VK10.VK_FORMAT_D32_SFLOAT_S8_UINT -> DEPTH_STENCIL;
            default -> COLOR;
        };
    }
}
