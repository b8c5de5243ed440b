/*
 * Picks the first Vulkan format in a request's preferred candidate list whose reported features
 * include every required bit. select works against any SupportQuery, so any supplier of feature
 * bits can drive it. selectForDevice supplies a query that reads the physical device's
 * optimal-tiling features. A Selection records the chosen format, whether one was found, whether
 * it came after the first candidate, and a text reason.
 */
package net.calnotix.compat.opengl;

import net.calnotix.vulkan.device.DeviceManager;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkFormatProperties;

public final class FormatCapabilitySelector {
    // sampled image | depth/stencil attachment | transfer src | transfer dst
    public static final int COMPATIBILITY_DEPTH_STENCIL_FEATURES = 49665;

    private FormatCapabilitySelector() {
    }

    @FunctionalInterface
    public interface SupportQuery {
        int features(int vkFormat);
    }

    /**
     * An unsupported selection carries format 0 and fallback false; supported is the flag that
     * tells the two outcomes apart.
     */
    public record Selection(int format, boolean supported, boolean fallback, String reason) {
        public static Selection unsupported(String reason) {
            return new Selection(0, false, false, reason);
        }
    }

    public static Selection select(GlFormatTranslator.FormatRequest request,
                                   SupportQuery supportQuery,
                                   int requiredFeatures) {
        int[] candidates = request.preferredFormats();
        for (int index = 0; index < candidates.length; index++) {
            int candidate = candidates[index];
            int availableFeatures = supportQuery.features(candidate);
            // Every required bit must be present: with required 0b0110 and available 0b0100 the
            // and gives 0b0100, so the candidate is skipped.
            if ((availableFeatures & requiredFeatures) == requiredFeatures) {
                String reason = index == 0
                        ? "preferred candidate supports requested usage"
                        : "preferred candidate unavailable; selected semantic fallback candidate";
                return new Selection(candidate, true, index != 0, reason);
            }
        }
        return Selection.unsupported("no candidate supports required Vulkan format features");
    }

    public static Selection selectForDevice(GlFormatTranslator.FormatRequest request, int requiredFeatures) {
        // With no device, no query can be made, so an unsupported result is returned instead of
        // calling Vulkan.
        if (DeviceManager.physicalDevice == null) {
            return Selection.unsupported("Vulkan physical device is not initialized");
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // One stack-allocated properties struct is refilled by each query, so it is valid only
            // inside the try block; select finishes entirely within it.
            VkFormatProperties properties = VkFormatProperties.calloc(stack);
            return select(request, format -> {
                VK10.vkGetPhysicalDeviceFormatProperties(DeviceManager.physicalDevice, format, properties);
                return properties.optimalTilingFeatures();
            }, requiredFeatures);
        }
    }
}
