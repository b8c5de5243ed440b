// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.pass.MainPass (not rebuilt): only what CalnoTix calls.
// The world's colour target is the offscreen swapchain image; no render pass is ever begun, so
// rebinding is a no-op.
package net.calnotix.vulkan.pass;

import net.calnotix.vulkan.framebuffer.Framebuffer;
import net.calnotix.compat.blaze3d.textures.GpuTexture;
import net.calnotix.render.engine.VkGpuTexture;

public class MainPass {
    private final Framebuffer mainFramebuffer;

    public MainPass(Framebuffer mainFramebuffer) {
        this.mainFramebuffer = mainFramebuffer;
    }

    public Framebuffer getMainFramebuffer() {
        return this.mainFramebuffer;
    }

    public void rebindMainTarget() {
    }

    private VkGpuTexture colorAttachment;

    /** The colour image as a blaze3d texture (its GL id resolves to the same image). */
    public GpuTexture getColorAttachment() {
        if (this.colorAttachment == null || this.colorAttachment.getVulkanImage() != this.mainFramebuffer.getColorAttachment()) {
            this.colorAttachment = new VkGpuTexture(this.mainFramebuffer.getColorAttachment());
        }
        return this.colorAttachment;
    }

    /** No depth image: nothing is drawn. */
    public GpuTexture getDepthAttachment() {
        return null;
    }

    public void bindAsTexture() {
    }

    public void prepareFirstPersonHand() {
    }

    public void captureDepthBeforeHand() {
    }
}
