/*
 * Decides whether color, depth and stencil attachments can form a framebuffer, and reports the
 * outcome as a Status instead of throwing. Checks run in a fixed order and the first failure wins.
 * The order is: no attachment at all, a role whose required aspect bit is absent, a shared
 * depth/stencil image lacking both aspects, separate depth and stencil images under a legacy
 * render pass, and finally mismatched sizes.
 */
package net.calnotix.compat.opengl;

import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_COLOR_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_DEPTH_BIT;
import static org.lwjgl.vulkan.VK10.VK_IMAGE_ASPECT_STENCIL_BIT;

public final class FramebufferAttachmentSemantics {
    public enum Status {
        COMPLETE,
        MISSING_ATTACHMENT,
        INCOMPLETE_ATTACHMENT,
        INCOMPLETE_DIMENSIONS,
        UNSUPPORTED
    }

    public record Attachment(int aspectMask, int width, int height, Object identity) {
    }

    private FramebufferAttachmentSemantics() {
    }

    public static Status check(Attachment color,
                               Attachment depth,
                               Attachment stencil,
                               boolean legacyRenderPass) {
        if (color == null && depth == null && stencil == null) {
            return Status.MISSING_ATTACHMENT;
        }
        // Color needs the mask to equal exactly the color bit. Depth and stencil only need their
        // own bit present, so a combined depth/stencil image can fill either slot.
        if (color != null && color.aspectMask() != VK_IMAGE_ASPECT_COLOR_BIT) {
            return Status.INCOMPLETE_ATTACHMENT;
        }
        if (depth != null && (depth.aspectMask() & VK_IMAGE_ASPECT_DEPTH_BIT) == 0) {
            return Status.INCOMPLETE_ATTACHMENT;
        }
        if (stencil != null && (stencil.aspectMask() & VK_IMAGE_ASPECT_STENCIL_BIT) == 0) {
            return Status.INCOMPLETE_ATTACHMENT;
        }
        if (depth != null && stencil != null) {
            // identity is compared by reference; when both slots point at one image, that image
            // must carry both aspects.
            if (depth.identity() == stencil.identity()
                    && (depth.aspectMask() & (VK_IMAGE_ASPECT_DEPTH_BIT | VK_IMAGE_ASPECT_STENCIL_BIT))
                    != (VK_IMAGE_ASPECT_DEPTH_BIT | VK_IMAGE_ASPECT_STENCIL_BIT)) {
                return Status.INCOMPLETE_ATTACHMENT;
            }
            if (legacyRenderPass && depth.identity() != stencil.identity()) {
                return Status.UNSUPPORTED;
            }
        }

        // The reference size comes from the first non-null attachment in color, depth, stencil
        // order. The earlier all-null check guarantees stencil is non-null when the other two are
        // null.
        int width = color != null ? color.width() : depth != null ? depth.width() : stencil.width();
        int height = color != null ? color.height() : depth != null ? depth.height() : stencil.height();
        if ((color != null && (color.width() != width || color.height() != height))
                || (depth != null && (depth.width() != width || depth.height() != height))
                || (stencil != null && (stencil.width() != width || stencil.height() != height))) {
            return Status.INCOMPLETE_DIMENSIONS;
        }
        return Status.COMPLETE;
    }
}
