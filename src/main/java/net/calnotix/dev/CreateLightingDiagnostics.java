/*
 * Logs lighting state at three points for diagnosing how lightmap slot 2 is bound, only when a
 * system property read at class load enables it. Each record method builds a key from a few values
 * and logs only when its own set accepts a new key. The sets are never cleared, so each distinct
 * combination logs at most once per run. Images are identified by identity hash rather than by
 * name.
 */
package net.calnotix.dev;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.calnotix.Initializer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.texture.VTextureSelector;
import net.calnotix.vulkan.texture.VulkanImage;

public final class CreateLightingDiagnostics {
    private static final boolean ENABLED = Boolean.getBoolean(
            "calnotix.devCreateLightingDiagnostics");

    /**
     * Keys seen by recordItemBoundary, recordSampler2 and recordWorldLightBinding respectively;
     * each grows by one entry per distinct key.
     */
    private static final Set<String> ITEM_CONTEXTS = new HashSet<>();
    private static final Set<String> SAMPLER_EVENTS = new HashSet<>();
    private static final Set<String> WORLD_BIND_EVENTS = new HashSet<>();

    private CreateLightingDiagnostics() {
    }

    /**
     * Logs one representative packed-light sample for each item-display
     * context and render pass.  It records the caller-supplied lightmap
     * coordinate and the independent shader slot-2 state without retaining
     * actor or model-specific identifiers.
     */
    public static void recordItemBoundary(
            ItemDisplayContext context,
            int packedLight) {
        if (!ENABLED || context == null) return;
        // For example "GROUND:false"; packedLight is not part of the key, so later calls with
        // other light values in the same context are not logged.
        String key = context.name() + ':' + VRenderSystem.isGuiRenderPass();
        if (!ITEM_CONTEXTS.add(key)) return;
        Initializer.LOGGER.info(
                "CREATE_ITEM_LIGHT_CONTEXT displayContext={} guiRenderPass={} "
                        + "incomingPackedLight={} blockLight={} skyLight={} "
                        + "shaderTexture2Id={} slot2ImageIdentity={} whiteLightTexture={}",
                context,
                VRenderSystem.isGuiRenderPass(),
                packedLight,
                LightTexture.block(packedLight),
                LightTexture.sky(packedLight),
                RenderSystem.getShaderTexture(2),
                imageIdentity(VTextureSelector.getBoundTexture(2)),
                VTextureSelector.isWhiteLightTextureBound());
    }

    /**
     * Records the descriptor selected for shader-sampler slot 2, once per
     * pipeline, render pass and white-lightmap combination.
     */
    public static void recordSampler2(
            String pipelineName,
            boolean guiRenderPass,
            int shaderTexture2Id,
            VulkanImage selectedImage) {
        if (!ENABLED) return;
        // textureId and the image identity are not in the key, so a new image under the same
        // pipeline, pass and white-flag combination is not logged.
        String key = pipelineName + ':' + guiRenderPass + ':'
                + VTextureSelector.isWhiteLightTexture(selectedImage);
        if (!SAMPLER_EVENTS.add(key)) return;
        Initializer.LOGGER.info(
                "CREATE_LIGHT_SAMPLER2 pipeline={} guiRenderPass={} "
                        + "shaderTexture2Id={} slot2ImageIdentity={} whiteLightTexture={}",
                pipelineName,
                guiRenderPass,
                shaderTexture2Id,
                imageIdentity(selectedImage),
                VTextureSelector.isWhiteLightTexture(selectedImage));
    }

    /** Logs each distinct world lightmap binding state once. */
    public static void recordWorldLightBinding(
            boolean bound,
            int textureId,
            VulkanImage image) {
        if (!ENABLED) return;
        // At most four keys exist (bound × white), so textureId changes alone never produce
        // another line.
        String key = bound + ":" + VTextureSelector.isWhiteLightTexture(image);
        if (!WORLD_BIND_EVENTS.add(key)) return;
        Initializer.LOGGER.info(
                "CREATE_WORLD_LIGHTMAP_BIND bound={} guiRenderPass={} "
                        + "shaderTexture2Id={} slot2ImageIdentity={} whiteLightTexture={}",
                bound,
                VRenderSystem.isGuiRenderPass(),
                textureId,
                imageIdentity(image),
                VTextureSelector.isWhiteLightTexture(image));
    }

    private static int imageIdentity(VulkanImage image) {
        // Returns 0 for null. Identity hashes can collide, so equal values only suggest the same
        // image.
        return image == null ? 0 : System.identityHashCode(image);
    }
}
