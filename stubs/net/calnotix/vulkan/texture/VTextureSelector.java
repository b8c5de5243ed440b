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


    /** "Sampler0".."Sampler11" give their number; any other name -1. */
    public static int getTextureIdx(String samplerName) {
        if (samplerName.startsWith("Sampler")) {
            try {
                int idx = Integer.parseInt(samplerName.substring("Sampler".length()));
                return idx >= 0 && idx < boundTextures.length ? idx : -1;
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /** Plain: the lightmap is not a texture here (nothing is drawn). */
    public static void bindCurrentWorldLightTexture() {
    }

    /** Plain: no descriptor sets are written (nothing is drawn). */
    public static void bindShaderTextures(GraphicsPipeline pipeline) {
    }

    /** The plain white lightmap bound to slot 2 when no world lightmap is; none is made here. */
    private static VulkanImage whiteLightTexture;

    public static boolean isWhiteLightTexture(VulkanImage image) {
        return image != null && image == whiteLightTexture;
    }

    public static boolean isWhiteLightTextureBound() {
        return isWhiteLightTexture(boundTextures[2]);
    }
}
