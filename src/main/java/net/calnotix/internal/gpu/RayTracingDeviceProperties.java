/*
 * Reads the selected physical device's ray tracing pipeline, acceleration structure and general
 * limits in one chained properties query. It also checks that three-float vertex buffers can feed
 * acceleration structure builds, and keeps the values later code needs as fields. Construction
 * rejects devices whose alignments, handle size, recursion depth, geometry count or descriptor
 * limits fall below what the ray tracing code relies on. The static align helper rounds sizes and
 * offsets up to one of these alignments.
 */
package net.calnotix.internal.gpu;

import net.calnotix.api.raytracing.RayTracingFailure;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRAccelerationStructure;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFormatProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceAccelerationStructurePropertiesKHR;
import org.lwjgl.vulkan.VkPhysicalDeviceLimits;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties2;
import org.lwjgl.vulkan.VkPhysicalDeviceRayTracingPipelinePropertiesKHR;

final class RayTracingDeviceProperties {
    final long scratchAlignment;
    final int handleSize;
    final long handleAlignment;
    final long baseAlignment;
    final long maxStride;
    final int maxRayRecursionDepth;
    final long maxDispatchInvocations;
    final long maxDispatchWidth;
    final long maxDispatchHeight;
    final long maxPrimitiveCount;
    final long maxInstanceCount;

    private RayTracingDeviceProperties(VkPhysicalDeviceProperties2 base,
                                       VkPhysicalDeviceAccelerationStructurePropertiesKHR as,
                                       VkPhysicalDeviceRayTracingPipelinePropertiesKHR rt) {
        // Vulkan reports these limits as unsigned 32-bit values, so Integer.toUnsignedLong keeps
        // anything above 2^31 positive instead of wrapping to a negative long.
        scratchAlignment = Integer.toUnsignedLong(as.minAccelerationStructureScratchOffsetAlignment());
        handleSize = rt.shaderGroupHandleSize();
        handleAlignment = Integer.toUnsignedLong(rt.shaderGroupHandleAlignment());
        baseAlignment = Integer.toUnsignedLong(rt.shaderGroupBaseAlignment());
        maxStride = Integer.toUnsignedLong(rt.maxShaderGroupStride());
        maxRayRecursionDepth = rt.maxRayRecursionDepth();
        maxDispatchInvocations = Integer.toUnsignedLong(rt.maxRayDispatchInvocationCount());
        VkPhysicalDeviceLimits limits = base.properties().limits();
        // Each dispatch axis limit is derived as work group count times work group size on that
        // axis, multiplied in long. For example 65535 × 1024 gives 67,107,840 with no int
        // overflow.
        maxDispatchWidth = Integer.toUnsignedLong(limits.maxComputeWorkGroupCount(0)) * Integer.toUnsignedLong(limits.maxComputeWorkGroupSize(0));
        maxDispatchHeight = Integer.toUnsignedLong(limits.maxComputeWorkGroupCount(1)) * Integer.toUnsignedLong(limits.maxComputeWorkGroupSize(1));
        // These two acceleration structure limits are 64-bit in Vulkan and already arrive as long,
        // so no unsigned widening is applied.
        maxPrimitiveCount = as.maxPrimitiveCount();
        maxInstanceCount = as.maxInstanceCount();
        // A zero alignment would make align reject every call later, so such devices are refused
        // here along with those lacking recursion, geometry or descriptor support.
        if (scratchAlignment == 0L || handleSize <= 0 || handleAlignment == 0L || baseAlignment == 0L || maxRayRecursionDepth < 1 || as.maxGeometryCount() == 0L || as.maxDescriptorSetAccelerationStructures() < 1 || as.maxPerStageDescriptorAccelerationStructures() < 1) {
            throw RayTracingManager.failure(RayTracingFailure.CAPABILITY_NOT_ENABLED, "Device limits do not support the fixed ray tracing contract");
        }
    }

    static RayTracingDeviceProperties query(VkDevice device) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // pNext links base to as and as to rt, so the single vkGetPhysicalDeviceProperties2
            // call fills all three zeroed structs.
            VkPhysicalDeviceRayTracingPipelinePropertiesKHR rt = VkPhysicalDeviceRayTracingPipelinePropertiesKHR.calloc(stack).sType$Default();
            VkPhysicalDeviceAccelerationStructurePropertiesKHR as = VkPhysicalDeviceAccelerationStructurePropertiesKHR.calloc(stack).sType$Default().pNext(rt.address());
            VkPhysicalDeviceProperties2 base = VkPhysicalDeviceProperties2.calloc(stack).sType$Default().pNext(as.address());
            VK11.vkGetPhysicalDeviceProperties2(device.getPhysicalDevice(), base);
            VkFormatProperties format = VkFormatProperties.calloc(stack);
            // Asks whether R32G32B32_SFLOAT buffers carry the acceleration structure vertex buffer
            // feature bit. The device is refused if the bit is missing.
            VK10.vkGetPhysicalDeviceFormatProperties(device.getPhysicalDevice(), VK10.VK_FORMAT_R32G32B32_SFLOAT, format);
            if ((format.bufferFeatures() & KHRAccelerationStructure.VK_FORMAT_FEATURE_ACCELERATION_STRUCTURE_VERTEX_BUFFER_BIT_KHR) == 0) {
                throw RayTracingManager.failure(RayTracingFailure.CAPABILITY_NOT_ENABLED, "Device cannot build acceleration structures from float3 vertices");
            }
            // The constructor runs inside the try because the structs live on the memory stack and
            // are released when it pops.
            return new RayTracingDeviceProperties(base, as, rt);
        }
    }

    /**
     * Rounds value up to the next multiple of alignment, for any positive alignment. For example,
     * 100 with alignment 64 leaves remainder 36 and returns 128, while 128 is returned unchanged.
     * Negative values or non-positive alignments throw, and addExact throws ArithmeticException on
     * overflow.
     */
    static long align(long value, long alignment) {
        if (value < 0L || alignment <= 0L) throw new IllegalArgumentException("Invalid ray tracing storage alignment");
        long remainder = value % alignment;
        return remainder == 0L ? value : Math.addExact(value, alignment - remainder);
    }
}
