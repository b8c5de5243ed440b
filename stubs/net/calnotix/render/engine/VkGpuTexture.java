// Stand-in for the Vulkan renderer core's net.calnotix.render.engine.VkGpuTexture (not rebuilt): only what CalnoTix calls.
// A blaze3d texture over a VulkanImage; its GL name is registered with VkGlTexture on first use.
package net.calnotix.render.engine;

import net.calnotix.compat.blaze3d.textures.GpuTexture;
import net.calnotix.gl.VkGlTexture;
import net.calnotix.vulkan.texture.VulkanImage;

public class VkGpuTexture extends GpuTexture {
    private final VulkanImage image;
    private int glId;

    public VkGpuTexture(VulkanImage image) {
        this.image = image;
    }

    public VulkanImage getVulkanImage() {
        return this.image;
    }

    public int glId() {
        if (this.glId == 0) {
            this.glId = VkGlTexture.genTextureId();
            VkGlTexture.getTexture(this.glId).setVulkanImage(this.image);
        }
        return this.glId;
    }
}
