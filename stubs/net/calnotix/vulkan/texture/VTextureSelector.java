// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.texture.VTextureSelector (not rebuilt): only what CalnoTix calls.
// The image bound to each sampler slot (null: nothing bound).
package net.calnotix.vulkan.texture;

import net.calnotix.vulkan.shader.GraphicsPipeline;

public class VTextureSelector {
    private static final VulkanImage[] boundTextures = new VulkanImage[12];

    public static VulkanImage getBoundTexture(int slot) {
        return boundTextures[slot];
    }

    public static void bindTexture(int slot, VulkanImage texture) {
        boundTextures[slot] = texture;
    }


    /** Plain: the lightmap is not a texture here (nothing is drawn). */
    public static void bindCurrentWorldLightTexture() {
    }

    /** Plain: no descriptor sets are written (nothing is drawn). */
    public static void bindShaderTextures(GraphicsPipeline pipeline) {
    }
}
