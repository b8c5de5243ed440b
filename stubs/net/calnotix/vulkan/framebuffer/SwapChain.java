// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.framebuffer.SwapChain (not rebuilt): only what CalnoTix calls.
// Offscreen: no surface or presentation, a single image the frame ends in.
package net.calnotix.vulkan.framebuffer;

public class SwapChain extends Framebuffer {
    public SwapChain(int width, int height) {
        super(width, height, "swapchain");
    }

    public int getImagesNum() {
        return 1;
    }
}
