// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.Vulkan (not rebuilt): only what CalnoTix calls.
// Brings up a real instance, device and VMA allocator on whatever device the loader offers, offscreen
// (no window, surface or swapchain), and tears them down again with the project's shutdown calls.
package net.calnotix.vulkan;

import net.calnotix.fix.VulkanOverlayMitigation;

import net.calnotix.internal.gpu.ManagedGpuResourceManager;
import net.calnotix.internal.gpu.RayTracingManager;
import net.calnotix.internal.gpu.WorldCompositorManager;
import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.render.texture.ImageUploadHelper;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryTypes;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import net.calnotix.dev.VulkanValidationProbe;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocatorCreateInfo;
import org.lwjgl.util.vma.VmaVulkanFunctions;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDebugUtilsMessengerCallbackDataEXT;
import org.lwjgl.vulkan.VkDebugUtilsMessengerCallbackEXT;
import org.lwjgl.vulkan.VkDebugUtilsMessengerCreateInfoEXT;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;

import static org.lwjgl.vulkan.EXTDebugUtils.*;
import static org.lwjgl.vulkan.VK10.*;
import static org.lwjgl.vulkan.VK12.VK_API_VERSION_1_2;

public class Vulkan {
    private static VkInstance instance;
    private static long allocator;
    private static long debugMessenger;
    private static VkDebugUtilsMessengerCallbackEXT debugCallback;

    /** Instance, device (with the extensions' device requirements), allocator, memory and upload managers. */
    public static void initVulkan() {
        // Before the loader builds the instance, so hook layers see the disable variables.
        VulkanOverlayMitigation.applyEarly();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkApplicationInfo app = VkApplicationInfo.calloc(stack).sType$Default()
                    .pApplicationName(stack.UTF8("CalnoTix")).pEngineName(stack.UTF8("CalnoTix"))
                    .apiVersion(VK_API_VERSION_1_2);
            VkInstanceCreateInfo info = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app);
            boolean debugUtils = hasInstanceExtension(stack, VK_EXT_DEBUG_UTILS_EXTENSION_NAME);
            // No layer names are set on the instance, so the debug messenger created below gets
            // validation messages only when layers are enabled from outside, such as through the
            // Vulkan loader's environment variables.
            if (debugUtils) info.ppEnabledExtensionNames(stack.pointers(stack.UTF8(VK_EXT_DEBUG_UTILS_EXTENSION_NAME)));
            PointerBuffer out = stack.mallocPointer(1);
            checkResult(vkCreateInstance(info, null, out), "Failed to create Vulkan instance");
            instance = new VkInstance(out.get(0), info);
            if (debugUtils) createDebugMessenger(stack);
        }
        DeviceManager.init(instance);
        createAllocator();
        MemoryTypes.createMemoryTypes();
        MemoryManager.createInstance(Renderer.getFramesNum());
        UploadManager.createInstance();
        ImageUploadHelper.INSTANCE = new ImageUploadHelper();
    }

    private static boolean hasInstanceExtension(MemoryStack stack, String name) {
        IntBuffer count = stack.mallocInt(1);
        vkEnumerateInstanceExtensionProperties((String) null, count, null);
        VkExtensionProperties.Buffer properties = VkExtensionProperties.malloc(count.get(0), stack);
        vkEnumerateInstanceExtensionProperties((String) null, count, properties);
        for (VkExtensionProperties property : properties) if (property.extensionNameString().equals(name)) return true;
        return false;
    }

    /** The validation messages (warnings and errors) go to the dev validation probe. */
    private static void createDebugMessenger(MemoryStack stack) {
        debugCallback = VkDebugUtilsMessengerCallbackEXT.create((severity, types, callbackData, userData) -> {
            VkDebugUtilsMessengerCallbackDataEXT data = VkDebugUtilsMessengerCallbackDataEXT.create(callbackData);
            VulkanValidationProbe.record(severity, data.pMessageIdNameString(), data.pMessageString());
            return VK_FALSE;
        });
        VkDebugUtilsMessengerCreateInfoEXT info = VkDebugUtilsMessengerCreateInfoEXT.calloc(stack).sType$Default()
                .messageSeverity(VK_DEBUG_UTILS_MESSAGE_SEVERITY_WARNING_BIT_EXT | VK_DEBUG_UTILS_MESSAGE_SEVERITY_ERROR_BIT_EXT)
                .messageType(VK_DEBUG_UTILS_MESSAGE_TYPE_GENERAL_BIT_EXT | VK_DEBUG_UTILS_MESSAGE_TYPE_VALIDATION_BIT_EXT
                        | VK_DEBUG_UTILS_MESSAGE_TYPE_PERFORMANCE_BIT_EXT)
                .pfnUserCallback(debugCallback);
        LongBuffer messenger = stack.mallocLong(1);
        checkResult(vkCreateDebugUtilsMessengerEXT(instance, info, null, messenger), "Failed to create debug messenger");
        debugMessenger = messenger.get(0);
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
        net.calnotix.internal.extension.ExtensionBootstrap.shutdown();
        net.calnotix.compat.opengl.GlCompatRuntime.shutdown();
        RayTracingManager.shutdown();
        WorldCompositorManager.INSTANCE.shutdown();
        ManagedGpuResourceManager.shutdownRuntime();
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
        if (debugMessenger != 0L) vkDestroyDebugUtilsMessengerEXT(instance, debugMessenger, null);
        debugMessenger = 0L;
        if (debugCallback != null) debugCallback.free();
        debugCallback = null;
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
