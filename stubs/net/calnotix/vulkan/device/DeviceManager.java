// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.device.DeviceManager (not rebuilt): only what CalnoTix calls.
// Picks the loader's first physical device, drives the extensions' device requirements (discovery,
// seal, resolve, publish or fail) and creates the logical device with what the plan enables.
// One queue serves graphics, compute, transfer and "present": every getter returns the same object.
package net.calnotix.vulkan.device;

import java.nio.IntBuffer;
import java.util.Set;

import net.calnotix.api.device.DeviceCapability;
import net.calnotix.internal.device.DeviceCapabilityFacts;
import net.calnotix.internal.device.DeviceRequirementPlan;
import net.calnotix.internal.device.DeviceRequirementRegistry;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.queue.GraphicsQueue;
import net.calnotix.vulkan.queue.Queue;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

import static org.lwjgl.vulkan.VK10.*;
import static org.lwjgl.vulkan.VK12.VK_API_VERSION_1_2;

public abstract class DeviceManager {
    public static VkPhysicalDevice physicalDevice;
    public static VkPhysicalDeviceProperties deviceProperties;
    public static VkPhysicalDeviceMemoryProperties memoryProperties;
    public static Device device;
    public static VkDevice vkDevice;
    public static boolean bufferDeviceAddressEnabled;

    private static GraphicsQueue graphicsQueue;

    public static void init(VkInstance instance) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.ints(0);
            vkEnumeratePhysicalDevices(instance, count, null);
            if (count.get(0) == 0) throw new IllegalStateException("No Vulkan physical device available");
            PointerBuffer devices = stack.mallocPointer(count.get(0));
            vkEnumeratePhysicalDevices(instance, count, devices);
            physicalDevice = new VkPhysicalDevice(devices.get(0), instance);
        }
        device = new Device(physicalDevice);
        deviceProperties = device.properties;
        memoryProperties = VkPhysicalDeviceMemoryProperties.calloc();
        vkGetPhysicalDeviceMemoryProperties(physicalDevice, memoryProperties);

        DeviceRequirementRegistry registry = DeviceRequirementRegistry.INSTANCE;
        registry.seal();
        try {
            DeviceCapabilityFacts facts = DeviceCapabilityDiscovery.query(device);
            createLogicalDevice(registry.resolve(facts));
        } catch (RuntimeException e) {
            registry.fail("Logical-device creation failed: " + e.getMessage());
            throw e;
        }
        registry.publishLogicalDevice();
    }

    private static void createLogicalDevice(DeviceRequirementPlan plan) {
        int family = Queue.findQueueFamilies(physicalDevice).graphicsFamily;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDeviceQueueCreateInfo.Buffer queues = VkDeviceQueueCreateInfo.calloc(1, stack);
            queues.get(0).sType$Default().queueFamilyIndex(family).pQueuePriorities(stack.floats(1.0f));

            // Everything the device supports at 1.0/1.1, plus what the requirement plan enables.
            VkPhysicalDeviceFeatures2 features = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default();
            features.features().set(device.availableFeatures.features());
            VkPhysicalDeviceVulkan11Features features11 = VkPhysicalDeviceVulkan11Features.calloc(stack).sType$Default()
                    .shaderDrawParameters(device.availableFeatures11.shaderDrawParameters());
            bufferDeviceAddressEnabled = plan.enables(DeviceCapability.BUFFER_DEVICE_ADDRESS);
            VkPhysicalDeviceVulkan12Features features12 = VkPhysicalDeviceVulkan12Features.calloc(stack).sType$Default()
                    .bufferDeviceAddress(bufferDeviceAddressEnabled);
            features.pNext(features11.address());
            features11.pNext(features12.address());
            long tail = features12.address();
            if (plan.enables(DeviceCapability.ACCELERATION_STRUCTURE)) {
                var as = VkPhysicalDeviceAccelerationStructureFeaturesKHR.calloc(stack).sType$Default().accelerationStructure(true);
                DeviceCapabilityDiscovery.setNext(tail, as.address());
                tail = as.address();
            }
            if (plan.enables(DeviceCapability.RAY_QUERY)) {
                var rq = VkPhysicalDeviceRayQueryFeaturesKHR.calloc(stack).sType$Default().rayQuery(true);
                DeviceCapabilityDiscovery.setNext(tail, rq.address());
                tail = rq.address();
            }
            if (plan.enables(DeviceCapability.RAY_TRACING_PIPELINE)) {
                var rt = VkPhysicalDeviceRayTracingPipelineFeaturesKHR.calloc(stack).sType$Default().rayTracingPipeline(true);
                DeviceCapabilityDiscovery.setNext(tail, rt.address());
            }

            Set<String> extensions = plan.deviceExtensions();
            PointerBuffer names = stack.mallocPointer(Math.max(1, extensions.size()));
            extensions.forEach(name -> names.put(stack.UTF8(name)));
            names.flip();

            VkDeviceCreateInfo info = VkDeviceCreateInfo.calloc(stack).sType$Default()
                    .pNext(features.address()).pQueueCreateInfos(queues).ppEnabledExtensionNames(names);
            PointerBuffer out = stack.mallocPointer(1);
            Vulkan.checkResult(vkCreateDevice(physicalDevice, info, null, out), "Failed to create logical device");
            vkDevice = new VkDevice(out.get(0), physicalDevice, info, VK_API_VERSION_1_2);

            PointerBuffer queue = stack.mallocPointer(1);
            vkGetDeviceQueue(vkDevice, family, 0, queue);
            graphicsQueue = new GraphicsQueue(new VkQueue(queue.get(0), vkDevice), family);
        }
    }

    public static GraphicsQueue getGraphicsQueue() {
        return graphicsQueue;
    }

    public static Queue getTransferQueue() {
        return graphicsQueue;
    }

    public static Queue getComputeQueue() {
        return graphicsQueue;
    }

    public static Queue getPresentQueue() {
        return graphicsQueue;
    }

    public static void destroy() {
        if (graphicsQueue != null) graphicsQueue.cleanUp();
        graphicsQueue = null;
        if (vkDevice != null) vkDestroyDevice(vkDevice, null);
        vkDevice = null;
        if (device != null) device.free();
        if (memoryProperties != null) memoryProperties.free();
        device = null;
        deviceProperties = null;
        memoryProperties = null;
        physicalDevice = null;
        bufferDeviceAddressEnabled = false;
    }
}
