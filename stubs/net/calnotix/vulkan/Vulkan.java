// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.Vulkan (not rebuilt): only what CalnoTix calls.
// Brings up a real instance, device and VMA allocator on whatever device the loader offers, offscreen
// (no window, surface or swapchain), and tears them down again with the project's shutdown calls.
package net.calnotix.vulkan;

import net.calnotix.fix.VulkanOverlayMitigation;

import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.render.texture.ImageUploadHelper;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryTypes;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocatorCreateInfo;
import org.lwjgl.util.vma.VmaVulkanFunctions;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;

import static org.lwjgl.vulkan.VK10.*;
import static org.lwjgl.vulkan.VK12.VK_API_VERSION_1_2;

public class Vulkan {
    private static VkInstance instance;
    private static long allocator;

    /** Instance, device (with the extensions' device requirements), allocator, memory and upload managers. */
    public static void initVulkan() {
        // Before the loader builds the instance, so hook layers see the disable variables.
        VulkanOverlayMitigation.applyEarly();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkApplicationInfo app = VkApplicationInfo.calloc(stack).sType$Default()
                    .pApplicationName(stack.UTF8("CalnoTix")).pEngineName(stack.UTF8("CalnoTix"))
                    .apiVersion(VK_API_VERSION_1_2);
            VkInstanceCreateInfo info = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app);
            PointerBuffer out = stack.mallocPointer(1);
            checkResult(vkCreateInstance(info, null, out), "Failed to create Vulkan instance");
            instance = new VkInstance(out.get(0), info);
        }
        DeviceManager.init(instance);
        createAllocator();
        MemoryTypes.createMemoryTypes();
        MemoryManager.createInstance(Renderer.getFramesNum());
        UploadManager.createInstance();
        ImageUploadHelper.INSTANCE = new ImageUploadHelper();
    }

    private static void createAllocator() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VmaAllocatorCreateInfo info = VmaAllocatorCreateInfo.calloc(stack)
                    .physicalDevice(DeviceManager.physicalDevice).device(DeviceManager.vkDevice).instance(instance)
                    .pVulkanFunctions(VmaVulkanFunctions.calloc(stack).set(instance, DeviceManager.vkDevice))
                    .vulkanApiVersion(VK_API_VERSION_1_2);
            // Buffers asking for SHADER_DEVICE_ADDRESS usage need memory allocated with the device-address flag.
            if (DeviceManager.bufferDeviceAddressEnabled)
                info.flags(Vma.VMA_ALLOCATOR_CREATE_BUFFER_DEVICE_ADDRESS_BIT);
            PointerBuffer out = stack.mallocPointer(1);
            checkResult(Vma.vmaCreateAllocator(info, out), "Failed to create VMA allocator");
            allocator = out.get(0);
        }
    }

    public static VkInstance getInstance() {
        return instance;
    }

    public static VkDevice getVkDevice() {
        return DeviceManager.vkDevice;
    }

    public static long getAllocator() {
        return allocator;
    }

    /** No compatibility (fallback) instance is ever made here. */
    public static boolean isCompatibilityInstanceMode() {
        return false;
    }

    public static void waitIdle() {
        if (DeviceManager.vkDevice != null) vkDeviceWaitIdle(DeviceManager.vkDevice);
    }

    /** Project services first (ray tracing, compositor, managed resources), then the core, allocator, device, instance. */
    public static void cleanUp() {
        if (Renderer.getInstance() != null) Renderer.getInstance().endFrame();
        waitIdle();
        Renderer.cleanUp();
        Synchronization.INSTANCE.waitFences();
        MemoryManager.destroyInstance();
        UploadManager.INSTANCE = null;
        ImageUploadHelper.INSTANCE = null;
        MemoryTypes.GPU_MEM = null;
        MemoryTypes.HOST_MEM = null;
        Vma.vmaDestroyAllocator(allocator);
        allocator = 0L;
        DeviceManager.destroy();
        vkDestroyInstance(instance, null);
        instance = null;
    }

    /** Throws with the VkResult's name in the message (callers look for e.g. VK_ERROR_DEVICE_LOST). */
    public static void checkResult(int result, String message) {
        if (result != VK_SUCCESS) throw new RuntimeException(message + ": " + resultName(result));
    }

    private static String resultName(int result) {
        return switch (result) {
            case VK_NOT_READY -> "VK_NOT_READY";
            case VK_TIMEOUT -> "VK_TIMEOUT";
            case VK_INCOMPLETE -> "VK_INCOMPLETE";
            case VK_ERROR_OUT_OF_HOST_MEMORY -> "VK_ERROR_OUT_OF_HOST_MEMORY";
            case VK_ERROR_OUT_OF_DEVICE_MEMORY -> "VK_ERROR_OUT_OF_DEVICE_MEMORY";
            case VK_ERROR_INITIALIZATION_FAILED -> "VK_ERROR_INITIALIZATION_FAILED";
            case VK_ERROR_DEVICE_LOST -> "VK_ERROR_DEVICE_LOST";
            case VK_ERROR_MEMORY_MAP_FAILED -> "VK_ERROR_MEMORY_MAP_FAILED";
            case VK_ERROR_LAYER_NOT_PRESENT -> "VK_ERROR_LAYER_NOT_PRESENT";
            case VK_ERROR_EXTENSION_NOT_PRESENT -> "VK_ERROR_EXTENSION_NOT_PRESENT";
            case VK_ERROR_FEATURE_NOT_PRESENT -> "VK_ERROR_FEATURE_NOT_PRESENT";
            case VK_ERROR_INCOMPATIBLE_DRIVER -> "VK_ERROR_INCOMPATIBLE_DRIVER";
            case VK_ERROR_TOO_MANY_OBJECTS -> "VK_ERROR_TOO_MANY_OBJECTS";
            case VK_ERROR_FORMAT_NOT_SUPPORTED -> "VK_ERROR_FORMAT_NOT_SUPPORTED";
            default -> "VkResult " + result;
        };
    }
}
