/*
 * Builds a DeviceCapabilityFacts for a physical device by listing its extensions and, on a device
 * reporting API 1.2 or later, reading feature flags through a single pNext-chained feature query.
 * The extension set decides which ray tracing feature structs are allocated and appended to the
 * chain, so a flag for an absent extension is reported false without being queried. All feature
 * structs live on one MemoryStack frame opened in query. Only the extension property buffer is
 * heap-allocated, and it is freed before enumerateExtensions returns.
 */
package net.calnotix.vulkan.device;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import net.calnotix.internal.device.DeviceCapabilityFacts;
import net.calnotix.vulkan.Vulkan;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceAccelerationStructureFeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceRayQueryFeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceRayTracingPipelineFeaturesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan11Features;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features;

final class DeviceCapabilityDiscovery {
    private DeviceCapabilityDiscovery() {
    }

    /**
     * In compatibility instance mode this returns unknown facts without making any device call.
     */
    static DeviceCapabilityFacts query(Device device) {
        if (Vulkan.isCompatibilityInstanceMode()) {
            return DeviceCapabilityFacts.unknown();
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            Set<String> extensions = enumerateExtensions(device, stack);
            // Accepts any major above 1, or 1.x with x at least 2. For example, 1.3 gives true,
            // 1.1 gives false and 2.0 gives true. Below 1.2 only the extension set is reported.
            boolean api12 = VK10.VK_VERSION_MAJOR(device.properties.apiVersion()) > 1
                    || VK10.VK_VERSION_MAJOR(device.properties.apiVersion()) == 1
                    && VK10.VK_VERSION_MINOR(device.properties.apiVersion()) >= 2;
            if (!api12) {
                return new DeviceCapabilityFacts(extensions, false, false, false, false);
            }

            // The chain always starts Features2 -> Vulkan11 -> Vulkan12, followed by whichever of
            // the acceleration structure, ray query and ray tracing pipeline structs their
            // extensions allow, in that order.
            VkPhysicalDeviceFeatures2 features = VkPhysicalDeviceFeatures2.calloc(stack);
            features.sType$Default();
            VkPhysicalDeviceVulkan11Features features11 = VkPhysicalDeviceVulkan11Features.calloc(stack);
            features11.sType$Default();
            features.pNext(features11.address());

            long tail = features11.address();
            VkPhysicalDeviceVulkan12Features features12 = VkPhysicalDeviceVulkan12Features.calloc(stack);
            features12.sType$Default();
            features12.pNext(0L);
            features11.pNext(features12.address());
            // tail tracks the last linked struct so each optional struct appends after whatever
            // came before it. Without VK_KHR_acceleration_structure, for example, the ray query
            // struct links straight onto features12.
            tail = features12.address();

            VkPhysicalDeviceAccelerationStructureFeaturesKHR accelerationStructure = null;
            if (extensions.contains("VK_KHR_acceleration_structure")) {
                accelerationStructure = VkPhysicalDeviceAccelerationStructureFeaturesKHR.calloc(stack);
                accelerationStructure.sType$Default();
                accelerationStructure.pNext(0L);
                // Writing features12's pNext directly is valid only because features12 is still
                // the tail at this point.
                features12.pNext(accelerationStructure.address());
                tail = accelerationStructure.address();
            }

            VkPhysicalDeviceRayQueryFeaturesKHR rayQuery = null;
            if (extensions.contains("VK_KHR_ray_query")) {
                rayQuery = VkPhysicalDeviceRayQueryFeaturesKHR.calloc(stack);
                rayQuery.sType$Default();
                rayQuery.pNext(0L);
                setNext(tail, rayQuery.address());
                tail = rayQuery.address();
            }

            VkPhysicalDeviceRayTracingPipelineFeaturesKHR rayTracingPipeline = null;
            if (extensions.contains("VK_KHR_ray_tracing_pipeline")) {
                rayTracingPipeline = VkPhysicalDeviceRayTracingPipelineFeaturesKHR.calloc(stack);
                rayTracingPipeline.sType$Default();
                rayTracingPipeline.pNext(0L);
                setNext(tail, rayTracingPipeline.address());
            }

            // The driver fills every struct in the chain, so this call must come after the chain
            // is complete and before any field is read, all inside the stack frame.
            VK11.vkGetPhysicalDeviceFeatures2(device.physicalDevice, features);
            // A null struct means its extension was missing, and the null checks turn that into
            // false.
            return new DeviceCapabilityFacts(
                    extensions,
                    features12.bufferDeviceAddress(),
                    accelerationStructure != null && accelerationStructure.accelerationStructure(),
                    rayQuery != null && rayQuery.rayQuery(),
                    rayTracingPipeline != null && rayTracingPipeline.rayTracingPipeline());
        }
    }

    private static Set<String> enumerateExtensions(Device device, MemoryStack stack) {
        // This is the two-call pattern: the first call passes a null buffer to obtain the count,
        // and the second call fills a buffer of that size.
        IntBuffer count = stack.ints(0);
        VK10.vkEnumerateDeviceExtensionProperties(device.physicalDevice, (String) null, count, null);
        // The buffer is heap-allocated rather than stack-allocated, and the finally block frees it
        // even if the second enumeration or the copy into the set throws.
        VkExtensionProperties.Buffer properties = VkExtensionProperties.malloc(count.get(0));
        try {
            VK10.vkEnumerateDeviceExtensionProperties(device.physicalDevice, (String) null, count, properties);
            Set<String> extensions = new HashSet<>();
            properties.forEach(property -> extensions.add(property.extensionNameString()));
            return extensions;
        } finally {
            properties.free();
        }
    }

    // Every feature struct shares the sType/pNext header, so the pNext offset is the same for any tail struct.
    static void setNext(long tail, long next) {
        // tail must be the address of a live feature struct in the chain, because the pNext field
        // is written there as raw memory.
        VkPhysicalDeviceVulkan12Features.npNext(tail, next);
    }
}
