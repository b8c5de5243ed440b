/*
 * Registers a probe extension and initializes the extension manager, then checks its Vulkan views
 * before and after the device exists. The registration callback stores the context in a static
 * field, so initialize must run before the field is read. Before Vulkan.initVulkan the view
 * reports uninitialized with no device. After Renderer.initRenderer it reports the same name as
 * DeviceManager.device, and the advanced view adds queue, format and memory details.
 */
package net.calnotix.internal.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.file.Path;
import net.calnotix.api.advanced.AdvancedVulkanAccess;
import net.calnotix.api.extension.BasicExtensionMetadata;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An extension's vulkan() and advancedVulkan() views report the real device once the renderer is up. */
class VulkanAccessVulkanTest {
    /**
     * Set by the registration callback during initialize; null until then.
     */
    static ExtensionContext context;

    @Test
    void contextReportsTheDeviceOnceTheRendererIsUp(@TempDir Path config) {
        // Marks this thread as the render thread before any renderer call runs.
        RenderSystem.initRenderThread();
        ExtensionManagerImpl.INSTANCE.register(new BasicExtensionMetadata("probe", "Probe", "1.0.0", "1.9.0"),
                extensionContext -> context = extensionContext);
        ExtensionManagerImpl.INSTANCE.initialize(config);
        // No device has been created yet, so the view must report uninitialized rather than fail.
        assertFalse(context.vulkan().isInitialized());
        assertTrue(context.vulkan().device().isEmpty());

        Vulkan.initVulkan();
        Renderer.initRenderer();
        try {
            String name = DeviceManager.device.deviceName;
            assertTrue(context.vulkan().isInitialized());
            assertFalse(context.vulkan().isCompatibilityMode());
            // The basic view wraps the device name in a second Optional, while the advanced view
            // returns the name directly.
            assertEquals(name, context.vulkan().device().orElseThrow().deviceName().orElseThrow());

            AdvancedVulkanAccess advanced = context.advancedVulkan();
            assertEquals(name, advanced.device().orElseThrow().deviceName());
            // All four queue flags are expected true on the test device.
            assertEquals(new AdvancedVulkanAccess.QueueInfo(true, true, true, true), advanced.queues().orElseThrow());
            assertTrue(advanced.supportsFormat("r8g8b8a8_unorm"));
            assertTrue(advanced.memory().orElseThrow().deviceLocalBytes() > 0);
        } finally {
            // Runs even when an assertion fails, so the device is always torn down.
            Vulkan.cleanUp();
        }
    }
}
