// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.pass.MainPass (not rebuilt): only what CalnoTix calls.
// The world's colour target is the offscreen swapchain image; no render pass is ever begun, so
// rebinding is a no-op.
package net.calnotix.vulkan.pass;

import net.calnotix.vulkan.framebuffer.Framebuffer;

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
}
