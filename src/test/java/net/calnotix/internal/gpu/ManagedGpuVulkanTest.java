/*
 * Drives managed buffers, images, the compositor and ray tracing on a real Vulkan device. up
 * registers both extensions and initializes the manager, so their requirements are recorded before
 * Vulkan.initVulkan creates the device; down tears Vulkan down and checks that the services then
 * refuse work. Every test shares the static contexts and the one device, so each test closes what
 * it creates. Uploads and deferred closes finish only as frames are submitted, so the tests call
 * frames before checking their status. Failures are compared by the GpuResourceFailure code
 * carried in GpuResourceException.
 */
package net.calnotix.internal.gpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import net.calnotix.api.device.DeviceCapability;
import net.calnotix.api.device.DeviceCapabilityState;
import net.calnotix.api.device.DeviceRequirementStatus;
import net.calnotix.api.extension.BasicExtensionMetadata;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.gpu.CompositorRegistration;
import net.calnotix.api.gpu.GpuBufferDescriptor;
import net.calnotix.api.gpu.GpuBufferUsage;
import net.calnotix.api.gpu.GpuCompletion;
import net.calnotix.api.gpu.GpuImageDescriptor;
import net.calnotix.api.gpu.GpuImageUsage;
import net.calnotix.api.gpu.GpuResourceException;
import net.calnotix.api.gpu.GpuResourceFailure;
import net.calnotix.api.gpu.GpuResourceState;
import net.calnotix.api.gpu.ManagedGpuBuffer;
import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.api.raytracing.RayTracingException;
import net.calnotix.api.raytracing.RayTracingFailure;
import net.calnotix.internal.device.DeviceRequirementRegistry;
import net.calnotix.internal.extension.ExtensionManagerImpl;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.buffer.Buffer;
import net.calnotix.vulkan.texture.VulkanImage;
import net.calnotix.vulkan.util.ScreenshotUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkBufferDeviceAddressInfo;

/**
 * Managed buffers, images, the compositor and ray tracing on the real device, through the
 * ExtensionContext each extension gets. "owner" declares buffer-address and ray-tracing-pipeline
 * requirements before the device is created; "other" declares none.
 */
class ManagedGpuVulkanTest {
    private static final int RED = 0xFF0000FF;   // RGBA bytes FF 00 00 FF, little-endian int
    /**
     * Bytes 00 FF 00 FF in little-endian order: red 00, green FF, blue 00, alpha FF.
     */
    private static final int GREEN = 0xFF00FF00;
    @TempDir
    static Path config;
    static ExtensionContext owner;
    static ExtensionContext other;

    @BeforeAll
    static void up() {
        RenderSystem.initRenderThread();
        // Requirements are declared inside the callback, which runs during initialize, before the
        // device exists; a later request is REJECTED, as the device-address test shows.
        ExtensionManagerImpl.INSTANCE.register(new BasicExtensionMetadata("owner", "Owner", "1.0.0", "1.9.0"), context -> {
            context.deviceRequirements().require(DeviceCapability.BUFFER_DEVICE_ADDRESS);
            context.deviceRequirements().require(DeviceCapability.RAY_TRACING_PIPELINE);
            owner = context;
        });
        ExtensionManagerImpl.INSTANCE.register(new BasicExtensionMetadata("other", "Other", "1.0.0", "1.9.0"),
                context -> other = context);
        // initialize runs before initVulkan so the recorded requirements are known when the device
        // is created.
        ExtensionManagerImpl.INSTANCE.initialize(config);
        Vulkan.initVulkan();
        Renderer.initRenderer();
    }

    @AfterAll
    static void down() {
        Vulkan.cleanUp();
        // Once Vulkan is cleaned up, creation fails with SHUTDOWN rather than with a capability or
        // owner code.
        assertFailure(GpuResourceFailure.SHUTDOWN,
                () -> owner.gpuResources().createBuffer(GpuBufferDescriptor.of(16, GpuBufferUsage.STORAGE)));
        assertFalse(owner.compositor().isAvailable());
    }

    /**
     * Each pass submits one frame; the tests use two and then expect pending uploads to be
     * complete and deferred closes retired.
     */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            Renderer.getInstance().beginFrame();
            Renderer.getInstance().endFrame();
        }
    }

    /**
     * For example, pixels(16, RED) gives 64 bytes, each pixel FF 00 00 FF; flip sets the limit to
     * the bytes written and the position to 0, so the upload reads from the start.
     */
    static ByteBuffer pixels(int count, int rgba) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(count * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) buffer.putInt(rgba);
        return buffer.flip();
    }

    /**
     * Returns nothing but checks the failure code, so tests stay independent of exception
     * messages.
     */
    static void assertFailure(GpuResourceFailure expected, Executable call) {
        assertEquals(expected, assertThrows(GpuResourceException.class, call).failure());
    }

    @Test
    void bufferUploadCompletesBeforeDeferredClose() {
        var gpu = owner.gpuResources();
        assertTrue(gpu.isAvailable());
        ManagedGpuBuffer buffer = gpu.createBuffer(GpuBufferDescriptor.of(256, GpuBufferUsage.STORAGE));
        // 64 bytes at offset 192 end exactly at byte 256, the buffer's last byte.
        GpuCompletion upload = buffer.upload(ByteBuffer.allocate(64), 192);
        assertEquals(GpuCompletion.Status.PENDING, upload.status());
        // The whole 256-byte allocation counts, not just the 64 bytes being uploaded.
        assertEquals(256, gpu.ownedAllocatedBytes());

        // Closing with an upload in flight defers retirement until the upload's fence is waited.
        buffer.close();
        assertEquals(GpuResourceState.CLOSING, buffer.state());
        frames(2);
        assertEquals(GpuCompletion.Status.COMPLETE, upload.status());
        assertEquals(GpuResourceState.CLOSED, buffer.state());
        // The retired buffer no longer counts among the owner's resources.
        assertEquals(0, gpu.ownedResourceCount());
        assertFailure(GpuResourceFailure.RESOURCE_CLOSED, () -> buffer.upload(ByteBuffer.allocate(4), 0));
    }

    @Test
    void memoryManagerResetFailsPendingWorkAndKeepsTheServiceUsable() {
        ManagedGpuBuffer buffer = owner.gpuResources().createBuffer(GpuBufferDescriptor.of(64, GpuBufferUsage.STORAGE));
        GpuCompletion upload = buffer.upload(ByteBuffer.allocate(16), 0);

        // Recreating the memory manager while the upload is in flight must fail that upload and
        // close its buffer.
        MemoryManager.createInstance(Renderer.getFramesNum());

        assertEquals(GpuCompletion.Status.FAILED, upload.status());
        assertEquals(GpuResourceState.CLOSED, buffer.state());
        // Creating and closing a fresh buffer shows the service still accepts work after the
        // reset; the frames let that close retire.
        owner.gpuResources().createBuffer(GpuBufferDescriptor.of(64, GpuBufferUsage.STORAGE)).close();
        frames(2);
    }

    @Test
    void deviceAddressBuffersFollowTheOwnersRequirement() {
        var registry = DeviceRequirementRegistry.INSTANCE;
        // ENABLED because owner required the capability before the device was created.
        assertEquals(DeviceCapabilityState.ENABLED, registry.snapshot().state(DeviceCapability.BUFFER_DEVICE_ADDRESS));
        assertEquals(DeviceRequirementStatus.ENABLED,
                owner.deviceRequirements().find(DeviceCapability.BUFFER_DEVICE_ADDRESS).orElseThrow().status());
        // Registration closed when the device was created.
        assertEquals(DeviceRequirementStatus.REJECTED,
                other.deviceRequirements().require(DeviceCapability.BUFFER_DEVICE_ADDRESS).status());

        ManagedGpuBuffer addressed = owner.gpuResources().createBuffer(GpuBufferDescriptor.of(64, GpuBufferUsage.DEVICE_ADDRESS));
        // Reaches through the implementation to the raw VkBuffer handle, so Vulkan itself can be
        // asked for the address; a non-zero result shows the buffer was created for device
        // addressing.
        long handle = ((Buffer) ((ManagedGpuBufferImpl) addressed).backendBuffer()).getId();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            assertNotEquals(0L, VK12.vkGetBufferDeviceAddress(Vulkan.getVkDevice(),
                    VkBufferDeviceAddressInfo.calloc(stack).sType$Default().buffer(handle)));
        }
        addressed.close();
        // The capability is enabled on the device, but other never required it, so its request
        // fails with OWNER_REQUIREMENT_MISSING.
        assertFailure(GpuResourceFailure.OWNER_REQUIREMENT_MISSING,
                () -> other.gpuResources().createBuffer(GpuBufferDescriptor.of(64, GpuBufferUsage.DEVICE_ADDRESS)));
        // This device has no acceleration structures.
        assertFailure(GpuResourceFailure.CAPABILITY_NOT_ENABLED, () -> owner.gpuResources()
                .createBuffer(GpuBufferDescriptor.of(64, GpuBufferUsage.ACCELERATION_STRUCTURE_BUILD_INPUT)));
    }

    @Test
    void uploadedImageIsComposedOverTheWorldByItsOwner() {
        var gpu = owner.gpuResources();
        ManagedGpuImage image = gpu.createImage(GpuImageDescriptor.rgba8(4, 4, GpuImageUsage.SAMPLED, GpuImageUsage.COMPOSITOR_SOURCE));
        GpuCompletion whole = gpu.upload(image, pixels(16, RED));
        // Four green pixels go over part of the red image; the reads below expect (1,1) still red
        // and (2,3) green.
        GpuCompletion region = gpu.uploadRegion(image, 0, 2, 2, 2, 2, pixels(4, GREEN));
        // A 2x2 region needs 4 pixels, so 3 pixels (12 bytes) are refused with INVALID_SOURCE.
        assertFailure(GpuResourceFailure.INVALID_SOURCE, () -> gpu.uploadRegion(image, 0, 0, 0, 2, 2, pixels(3, GREEN)));
        frames(2);
        assertEquals(GpuCompletion.Status.COMPLETE, whole.status());
        assertEquals(GpuCompletion.Status.COMPLETE, region.status());
        // Reads back the 4x4 texture the image resolves to, after both uploads have completed.
        NativeImage content = ScreenshotUtil.takeScreenshot(ManagedGpuResourceManager.resolveOverlayTexture(image), 4, 4, 1);
        assertEquals(RED, content.getPixelRGBA(1, 1));
        assertEquals(GREEN, content.getPixelRGBA(2, 3));

        var compositor = owner.compositor();
        assertTrue(compositor.isAvailable());
        // Owner takes the single world-source slot; the checks that follow show every other
        // registration refused while it holds it.
        CompositorRegistration registration = compositor.setWorldSource(image);
        ManagedGpuImage otherImage = other.gpuResources().createImage(GpuImageDescriptor.rgba8(2, 2, GpuImageUsage.COMPOSITOR_SOURCE));
        // other's own image is refused because owner already holds the compositor.
        assertFailure(GpuResourceFailure.COMPOSITOR_ALREADY_OWNED, () -> other.compositor().setWorldSource(otherImage));
        // Passing owner's image through other's compositor fails on ownership rather than on the
        // slot being taken.
        assertFailure(GpuResourceFailure.OWNER_MISMATCH, () -> other.compositor().setWorldSource(image));
        ManagedGpuImage plain = gpu.createImage(GpuImageDescriptor.rgba8(2, 2, GpuImageUsage.SAMPLED));
        // This image lacks COMPOSITOR_SOURCE usage, so it is refused with INVALID_IMAGE.
        assertFailure(GpuResourceFailure.INVALID_IMAGE, () -> compositor.setWorldSource(plain));
        // From a pool thread the call fails with WRONG_THREAD; join wraps that failure in
        // CompletionException, so the cause is rethrown for assertFailure to see the
        // GpuResourceException.
        assertFailure(GpuResourceFailure.WRONG_THREAD, () -> {
            try {
                CompletableFuture.runAsync(() -> compositor.setWorldSource(image)).join();
            } catch (java.util.concurrent.CompletionException e) {
                throw e.getCause();
            }
        });

        // composeWorld runs inside an open frame, and flushCmds submits the recorded commands
        // before the screenshot reads the main color attachment.
        Renderer renderer = Renderer.getInstance();
        renderer.beginFrame();
        WorldCompositorManager.INSTANCE.composeWorld();
        renderer.flushCmds();
        VulkanImage world = renderer.getMainPass().getMainFramebuffer().getColorAttachment();
        NativeImage composed = ScreenshotUtil.takeScreenshot(world, world.width, world.height, 1);
        renderer.endFrame();
        // The 4x4 source fills the whole world framebuffer: the top-left corner shows red and the
        // bottom-right corner shows green from the uploaded block.
        assertEquals(RED, composed.getPixelRGBA(0, 0));
        assertEquals(GREEN, composed.getPixelRGBA(world.width - 1, world.height - 1));

        // Closing the source ends the ownership; another extension may then register.
        image.close();
        // The registration goes inactive without being closed itself.
        assertFalse(registration.isActive());
        CompositorRegistration next = other.compositor().setWorldSource(otherImage);
        assertTrue(next.isActive());
        next.close();
        otherImage.close();
        plain.close();
    }

    @Test
    void rayTracingAnswersWithItsOwnFailureWithoutDeviceSupport() {
        // The device lacks ray tracing, so owner's requirement ends UNAVAILABLE instead of
        // ENABLED.
        assertEquals(DeviceCapabilityState.UNSUPPORTED,
                DeviceRequirementRegistry.INSTANCE.snapshot().state(DeviceCapability.RAY_TRACING_PIPELINE));
        assertEquals(DeviceRequirementStatus.UNAVAILABLE,
                owner.deviceRequirements().find(DeviceCapability.RAY_TRACING_PIPELINE).orElseThrow().status());
        // Both contexts fail with the same code: other never required the capability, and owner's
        // requirement was not granted.
        for (ExtensionContext context : new ExtensionContext[] {owner, other}) {
            assertFalse(context.rayTracing().isAvailable());
            RayTracingException failure = assertThrows(RayTracingException.class,
                    () -> context.rayTracing().createPipeline(null));
            assertEquals(RayTracingFailure.OWNER_REQUIREMENT_MISSING, failure.failure());
        }
    }
}
