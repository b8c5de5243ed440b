// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.framebuffer.Framebuffer (not rebuilt): only what CalnoTix calls.
// An offscreen colour target: one real RGBA8 image, no render pass or depth attachment.
package net.calnotix.vulkan.framebuffer;

import net.calnotix.vulkan.texture.VulkanImage;

import static org.lwjgl.vulkan.VK10.*;

public class Framebuffer {
    protected final int width;
    protected final int height;
    protected VulkanImage colorAttachment;

    public Framebuffer(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.colorAttachment = VulkanImage.builder(width, height).setName(name).setFormat(VK_FORMAT_R8G8B8A8_UNORM)
                .setUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_SAMPLED_BIT).createVulkanImage();
    }

    public VulkanImage getColorAttachment() {
        return this.colorAttachment;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void cleanUp() {
        if (this.colorAttachment != null) this.colorAttachment.free();
        this.colorAttachment = null;
    }
}
