// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.texture.VTextureSelector (not rebuilt): only what CalnoTix calls.
// The image bound to each sampler slot (null: nothing bound).
package net.calnotix.vulkan.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import net.calnotix.dev.CreateLightingDiagnostics;
import net.calnotix.vulkan.VRenderSystem;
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

    /** Plain: binds nothing itself; slot 2 keeps the lightmap LightTexture bound, if any. */
    public static void bindCurrentWorldLightTexture() {
        CreateLightingDiagnostics.recordWorldLightBinding(boundTextures[2] != null, RenderSystem.getShaderTexture(2), boundTextures[2]);
    }

    /** Plain: no descriptor sets are written (nothing is drawn); slot 2's image is the one selected. */
    public static void bindShaderTextures(GraphicsPipeline pipeline) {
        CreateLightingDiagnostics.recordSampler2(pipeline.name, VRenderSystem.isGuiRenderPass(), RenderSystem.getShaderTexture(2), boundTextures[2]);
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
