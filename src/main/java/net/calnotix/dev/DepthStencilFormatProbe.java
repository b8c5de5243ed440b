/*
 * Reads the optimal-tiling feature flags for six Vulkan depth/stencil formats from the physical
 * device chosen by DeviceManager, then prints the device identity and each format's capability
 * bits to standard output. Next, it turns each GL depth/stencil internal format into a format
 * request and passes it, with those same flags, through FormatCapabilitySelector. The flag map
 * built in run is the only data that selection uses. run must be called only after DeviceManager
 * has set both physicalDevice and deviceProperties. selection also throws if a format reported as
 * supported lacks a required bit, so the probe doubles as a consistency check.
 */
package net.calnotix.dev;

import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT16;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT24;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT32;
import static org.lwjgl.opengl.GL30.GL_DEPTH24_STENCIL8;
import static org.lwjgl.opengl.GL30.GL_DEPTH32F_STENCIL8;
import static org.lwjgl.opengl.GL30.GL_DEPTH_COMPONENT32F;
import static org.lwjgl.opengl.GL30.GL_STENCIL_INDEX8;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_D16_UNORM;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_D24_UNORM_S8_UINT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_D32_SFLOAT_S8_UINT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_S8_UINT;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_UNDEFINED;
import static org.lwjgl.vulkan.VK10.VK_FORMAT_X8_D24_UNORM_PACK32;
import static org.lwjgl.vulkan.VK11.VK_FORMAT_FEATURE_TRANSFER_DST_BIT;
import static org.lwjgl.vulkan.VK11.VK_FORMAT_FEATURE_TRANSFER_SRC_BIT;

import java.util.LinkedHashMap;
import java.util.Map;

import net.calnotix.compat.opengl.FormatCapabilitySelector;
import net.calnotix.compat.opengl.GlFormatTranslator;
import net.calnotix.vulkan.device.DeviceManager;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkFormatProperties;

public final class DepthStencilFormatProbe {
    private DepthStencilFormatProbe() {
    }

    public static void run() {
        // Both the feature query and the header lines need a selected device, so run fails fast
        // rather than passing a null handle to Vulkan.
        if (DeviceManager.physicalDevice == null || DeviceManager.deviceProperties == null) {
            throw new IllegalStateException("Depth/stencil format probe requires a selected physical device");
        }

        // Keyed by VkFormat value; the map keeps the order of the formats array.
        Map<Integer, Integer> features = new LinkedHashMap<>();
        int[] formats = {
                VK_FORMAT_D16_UNORM,
                VK_FORMAT_X8_D24_UNORM_PACK32,
                VK_FORMAT_D32_SFLOAT,
                VK_FORMAT_S8_UINT,
                VK_FORMAT_D24_UNORM_S8_UINT,
                VK_FORMAT_D32_SFLOAT_S8_UINT
        };
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // One struct on the stack is reused for every query and freed when the try block ends.
            VkFormatProperties properties = VkFormatProperties.calloc(stack);
            for (int format : formats) {
                VK10.vkGetPhysicalDeviceFormatProperties(DeviceManager.physicalDevice, format, properties);
                // Only optimal-tiling features are kept; linear-tiling and buffer features are
                // dropped.
                features.put(format, properties.optimalTilingFeatures());
            }
        }

        System.out.println("CALNOTIX_DEPTH_STENCIL_FORMAT_PROBE");
        System.out.println("GPU: " + DeviceManager.deviceProperties.deviceNameString());
        // The driver version is printed as raw hex without decoding its fields.
        System.out.println("driver: 0x" + Integer.toHexString(DeviceManager.deviceProperties.driverVersion()));
        System.out.println("Vulkan API: " + VK10.VK_VERSION_MAJOR(DeviceManager.deviceProperties.apiVersion()) + "."
                + VK10.VK_VERSION_MINOR(DeviceManager.deviceProperties.apiVersion()) + "."
                + VK10.VK_VERSION_PATCH(DeviceManager.deviceProperties.apiVersion()));
        for (int format : formats) {
            // Unboxing cannot hit null here, because the first loop put every format in this
            // array.
            int available = features.get(format);
            System.out.println(formatName(format));
            System.out.println("  depthStencilAttachment="
                    + has(available, VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT));
            System.out.println("  sampled=" + has(available, VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT));
            System.out.println("  transferSrc=" + has(available, VK_FORMAT_FEATURE_TRANSFER_SRC_BIT));
            System.out.println("  transferDst=" + has(available, VK_FORMAT_FEATURE_TRANSFER_DST_BIT));
            System.out.println("  optimalTilingFeatures=0x" + Integer.toHexString(available));
        }
        System.out.println("Semantic selection:");
        selection("DEPTH16", GlFormatTranslator.translate(GL_DEPTH_COMPONENT16), features);
        selection("DEPTH24", GlFormatTranslator.translate(GL_DEPTH_COMPONENT24), features);
        selection("DEPTH32", GlFormatTranslator.translate(GL_DEPTH_COMPONENT32), features);
        selection("DEPTH32F", GlFormatTranslator.translate(GL_DEPTH_COMPONENT32F), features);
        selection("STENCIL8", GlFormatTranslator.translate(GL_STENCIL_INDEX8), features);
        selection("DEPTH24_STENCIL8", GlFormatTranslator.translate(GL_DEPTH24_STENCIL8), features);
        selection("DEPTH32F_STENCIL8", GlFormatTranslator.translate(GL_DEPTH32F_STENCIL8), features);
    }

    private static void selection(String label, GlFormatTranslator.FormatRequest request,
                                  Map<Integer, Integer> features) {
        // All four bits are required together; with the standard Vulkan bit values this is 0x200 |
        // 0x1 | 0x4000 | 0x8000 = 0xC201.
        int requiredFeatures = VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT
                | VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT
                | VK_FORMAT_FEATURE_TRANSFER_SRC_BIT
                | VK_FORMAT_FEATURE_TRANSFER_DST_BIT;
        FormatCapabilitySelector.Selection selection =
                FormatCapabilitySelector.select(request, format -> features.getOrDefault(format, 0), requiredFeatures);
        System.out.println("  " + label
                + " -> preferred=" + formatName(request.preferredFormats()[0])
                + " supported=" + selection.supported()
                + " selected=" + formatName(selection.format())
                + " fallback=" + selection.fallback()
                + " requiredBits=0x" + Integer.toHexString(requiredFeatures)
                + " reason=" + selection.reason());
        // The selector's answer is checked against the probed flags independently, so a selection
        // that disagrees with the device data stops the probe.
        if (selection.supported()) {
            int selectedFeatures = features.getOrDefault(selection.format(), 0);
            if ((selectedFeatures & requiredFeatures) != requiredFeatures) {
                throw new IllegalStateException("Selected format lacks required features: " + label + " "
                        + formatName(selection.format()));
            }
        }
    }

    private static boolean has(int features, int bit) {
        // True only when every bit in bit is set; with a multi-bit mask, a partial match gives
        // false.
        return (features & bit) == bit;
    }

    public static String formatName(int format) {
        return switch (format) {
            case VK_FORMAT_UNDEFINED -> "VK_FORMAT_UNDEFINED";
            case VK_FORMAT_D16_UNORM -> "VK_FORMAT_D16_UNORM";
            case VK_FORMAT_X8_D24_UNORM_PACK32 -> "VK_FORMAT_X8_D24_UNORM_PACK32";
            case VK_FORMAT_D32_SFLOAT -> "VK_FORMAT_D32_SFLOAT";
            case VK_FORMAT_S8_UINT -> "VK_FORMAT_S8_UINT";
            case VK_FORMAT_D24_UNORM_S8_UINT -> "VK_FORMAT_D24_UNORM_S8_UINT";
            case VK_FORMAT_D32_SFLOAT_S8_UINT -> "VK_FORMAT_D32_SFLOAT_S8_UINT";
            // Formats outside the known list print as VK_FORMAT_ followed by their decimal value.
            default -> "VK_FORMAT_" + format;
        };
    }
}
