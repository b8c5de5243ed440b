/*
 * Drives extension overlays on a real Vulkan device through the contexts of two registered
 * extensions. Startup brings up the device and renderer before the manager initializes; teardown
 * shuts down the manager before Vulkan is cleaned up. A layer registered on a context runs when
 * ExtensionBootstrap.fireOverlay fires its stage inside a beginFrame/endFrame pair, where it fills
 * batch instances and issues draws. readyImage drives frames until an image upload completes,
 * because each batch is built over such an image.
 */
package net.calnotix.internal.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;

import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.extension.BasicExtensionMetadata;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.gpu.GpuCompletion;
import net.calnotix.api.gpu.GpuImageDescriptor;
import net.calnotix.api.gpu.GpuImageUsage;
import net.calnotix.api.gpu.GpuResourceException;
import net.calnotix.api.gpu.GpuResourceFailure;
import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.api.overlay.OverlayBatch;
import net.calnotix.api.overlay.OverlayBatchDescriptor;
import net.calnotix.api.overlay.OverlayInstanceLayout;
import net.calnotix.api.overlay.OverlayMetrics;
import net.calnotix.api.overlay.OverlayRenderAccess;
import net.calnotix.api.overlay.OverlayScissor;
import net.calnotix.api.overlay.OverlayStage;
import net.calnotix.compat.opengl.GlCompatState;
import net.calnotix.internal.extension.ExtensionBootstrap;
import net.calnotix.internal.extension.ExtensionManagerImpl;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.Vulkan;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryUtil;

/** Extensions' overlays on the real Vulkan device, through the contexts the extensions are given. */
class OverlayRenderAccessTest {
    /**
     * Filled by the registration callbacks during initialize, keyed by extension id.
     */
    private static final Map<String, ExtensionContext> CONTEXTS = new java.util.HashMap<>();

    @BeforeAll
    static void start(@TempDir Path config) {
        RenderSystem.initRenderThread();
        // Both extensions are registered before initialize, which runs the callbacks that fill
        // CONTEXTS.
        for (String id : List.of("overlay_hud", "overlay_other")) {
            ExtensionManagerImpl.INSTANCE.register(new BasicExtensionMetadata(id, id, "1.0.0", "1.9.0"),
                    context -> CONTEXTS.put(id, context));
        }
        Vulkan.initVulkan();
        Renderer.initRenderer();
        ExtensionManagerImpl.INSTANCE.initialize(config);
    }

    @AfterAll
    static void stop() {
        // Extensions shut down while the device still exists, before Vulkan.cleanUp.
        ExtensionManagerImpl.INSTANCE.shutdown();
        Vulkan.cleanUp();
    }

    private static ManagedGpuImage readyImage(ExtensionContext context) {
        // A 16x16 RGBA8 image, so its zeroed pixel buffer is 16*16*4 = 1024 bytes.
        ManagedGpuImage image = context.gpuResources().createImage(GpuImageDescriptor.rgba8(16, 16, GpuImageUsage.SAMPLED));
        ByteBuffer pixels = MemoryUtil.memCalloc(16 * 16 * 4);
        GpuCompletion upload = context.gpuResources().upload(image, pixels);
        // Freed as soon as upload returns, before the upload has completed.
        MemoryUtil.memFree(pixels);
        // Submits up to four frames and stops early once the upload completes; the assertion fails
        // if four frames are not enough.
        for (int frame = 0; frame < 4 && upload.status() != GpuCompletion.Status.COMPLETE; frame++) {
            Renderer.getInstance().beginFrame();
            Renderer.getInstance().endFrame();
        }
        assertEquals(GpuCompletion.Status.COMPLETE, upload.status());
        return image;
    }

    private static OverlayMetrics hudFrame() {
        Renderer.getInstance().beginFrame();
        // Runs every HUD layer inside the open frame; the metrics are read only after the frame
        // ends.
        ExtensionBootstrap.fireOverlay(OverlayStage.HUD, 0.5f, -1, -1);
        Renderer.getInstance().endFrame();
        return CONTEXTS.get("overlay_hud").overlays().metrics();
    }

    @Test
    void hudLayerDrawsItsBatchAndTheMetricsCountIt() {
        OverlayRenderAccess overlays = CONTEXTS.get("overlay_hud").overlays();
        assertTrue(overlays.isAvailable());
        OverlayBatch batch = overlays.createBatch(new OverlayBatchDescriptor(readyImage(CONTEXTS.get("overlay_hud")), 300, " hud "));
        // Room for 300 instances; the bytesUploaded check below implies 64 bytes each, 19200 in
        // all.
        ByteBuffer instances = MemoryUtil.memCalloc(OverlayInstanceLayout.byteSize(300));
        List<Long> frames = new ArrayList<>();
        EventSubscription layer = overlays.registerLayer(OverlayStage.HUD, (context, draws) -> {
            frames.add(context.frameIndex());
            batch.updateInstances(instances, 300);
            // One batch drawn twice, with 120 and then 300 instances, gives 2 draw calls, 1 batch
            // and 120 + 300 = 420 instances, but only the 300 instances written once are uploaded:
            // 300 * 64 bytes.
            draws.draw(batch, 120, null);
            draws.draw(batch, 300, null);
        });
        try {
            OverlayMetrics metrics = hudFrame();
            assertEquals(1, frames.size());
            assertEquals(2, metrics.drawCalls());
            assertEquals(1, metrics.batches());
            assertEquals(420, metrics.instances());
            assertEquals(300L * 64, metrics.bytesUploaded());
            // updateInstances leaves the caller's buffer position where it was.
            assertEquals(0, instances.position());
        } finally {
            layer.close();
            batch.close();
            MemoryUtil.memFree(instances);
        }
        // After the layer is closed, another HUD frame must not call it, so frames stays at one
        // entry.
        hudFrame();
        assertEquals(1, frames.size());
    }

    @Test
    void stagesOfOneFrameKeepEachOthersInstances() {
        ExtensionContext context = CONTEXTS.get("overlay_hud");
        ManagedGpuImage image = readyImage(context);
        OverlayBatch hud = context.overlays().createBatch(new OverlayBatchDescriptor(image, 5, "hud"));
        OverlayBatch screen = context.overlays().createBatch(new OverlayBatchDescriptor(image, 7, "screen"));
        // One buffer sized for 7 instances serves both batches; the HUD layer writes only the
        // first 5.
        ByteBuffer instances = MemoryUtil.memCalloc(OverlayInstanceLayout.byteSize(7));
        EventSubscription hudLayer = context.overlays().registerLayer(OverlayStage.HUD, (c, draws) -> {
            hud.updateInstances(instances, 5);
            draws.draw(hud, 5, null);
        });
        EventSubscription screenLayer = context.overlays().registerLayer(OverlayStage.SCREEN, (c, draws) -> {
            screen.updateInstances(instances, 7);
            draws.draw(screen, 7, null);
        });
        try {
            for (int frame = 0; frame < 2; frame++) {
                Renderer.getInstance().beginFrame();
                ExtensionBootstrap.fireOverlay(OverlayStage.HUD, 0.5f, -1, -1);
                // The first instance the HUD draw used, read before the SCREEN stage adds its own
                // draw.
                int hudFirst = OverlayRenderer.INSTANCE.debugSnapshot().firstInstance();
                ExtensionBootstrap.fireOverlay(OverlayStage.SCREEN, 0.5f, 3, 4);
                OverlayRenderer.DebugSnapshot snapshot = OverlayRenderer.INSTANCE.debugSnapshot();
                Renderer.getInstance().endFrame();
                // The HUD draw starts at its frame slot's base, slot times capacity, and SCREEN
                // starts right after HUD's 5 instances instead of overwriting them; the check is
                // repeated over two frames.
                assertEquals(snapshot.frameSlot() * snapshot.frameCapacity(), hudFirst);
                assertEquals(hudFirst + 5, snapshot.firstInstance());
            }
        } finally {
            hudLayer.close();
            screenLayer.close();
            hud.close();
            screen.close();
            MemoryUtil.memFree(instances);
        }
    }

    @Test
    void batchesBelongToTheirOwnerAndFailOnceClosed() {
        ExtensionContext other = CONTEXTS.get("overlay_other");
        // The image belongs to overlay_hud, so building a batch on it from overlay_other is
        // refused.
        ManagedGpuImage foreign = readyImage(CONTEXTS.get("overlay_hud"));
        GpuResourceException mismatch = assertThrows(GpuResourceException.class,
                () -> other.overlays().createBatch(new OverlayBatchDescriptor(foreign, 1, "")));
        assertEquals(GpuResourceFailure.OWNER_MISMATCH, mismatch.failure());

        OverlayBatch batch = other.overlays().createBatch(new OverlayBatchDescriptor(readyImage(other), 1, ""));
        batch.close();
        // A second close is accepted without throwing.
        batch.close();
        ByteBuffer one = MemoryUtil.memCalloc(64);
        // A closed batch refuses new instance data with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> batch.updateInstances(one, 1));
        // A layer drawing a closed batch fails alone: the layers after it still run.
        List<String> ran = new ArrayList<>();
        EventSubscription failing = other.overlays().registerLayer(OverlayStage.HUD, (context, draws) -> draws.draw(batch, 1, null));
        EventSubscription next = other.overlays().registerLayer(OverlayStage.HUD, (context, draws) -> ran.add("next"));
        hudFrame();
        failing.close();
        next.close();
        MemoryUtil.memFree(one);
        // Only the layer after the failing one recorded a run.
        assertEquals(List.of("next"), ran);
    }

    @Test
    void nothingIsAvailableAfterShutdown() {
        // This runtime is shared by every test, so the finally block reactivates it.
        OverlayManager.shutdownRuntime();
        try {
            OverlayRenderAccess overlays = CONTEXTS.get("overlay_hud").overlays();
            assertFalse(overlays.isAvailable());
            GpuResourceException unavailable = assertThrows(GpuResourceException.class,
                    () -> overlays.createBatch(new OverlayBatchDescriptor(readyImage(CONTEXTS.get("overlay_hud")), 1, "")));
            assertEquals(GpuResourceFailure.SERVICE_UNAVAILABLE, unavailable.failure());
        } finally {
            OverlayManager.activateRuntime();
        }
    }

    @Test
    void heapInstanceBufferIsCopiedFromItsContent() {
        ExtensionContext context = CONTEXTS.get("overlay_hud");
        OverlayBatchImpl batch = (OverlayBatchImpl) context.overlays().createBatch(new OverlayBatchDescriptor(readyImage(context), 2, "heap"));
        // A heap buffer, not a direct one, sized for 2 instances (128 bytes at 64 bytes each), so
        // the loop fills it with the 32 floats 0 to 31.
        ByteBuffer heap = ByteBuffer.allocate(OverlayInstanceLayout.byteSize(2)).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 32; i++) heap.putFloat(i);
        heap.flip();
        try {
            batch.updateInstances(heap, 2);
            OverlayBatchImpl.Payload payload = batch.acquirePayload();
            // The float at byte 31 * 4 = 124 is the last one written, so the payload holds a full
            // copy of the heap buffer's content.
            assertEquals(31f, payload.bytes().getFloat(31 * 4));
            batch.releasePayload(payload);
            // Copying from the heap buffer leaves its position at 0.
            assertEquals(0, heap.position());
        } finally {
            batch.close();
        }
    }

    @Test
    void scissorPartlyLeftOfTheFramebufferKeepsOnlyItsVisiblePart() {
        ExtensionContext context = CONTEXTS.get("overlay_hud");
        OverlayBatch batch = context.overlays().createBatch(new OverlayBatchDescriptor(readyImage(context), 1, "clip"));
        ByteBuffer one = MemoryUtil.memCalloc(64);
        EventSubscription layer = context.overlays().registerLayer(OverlayStage.HUD, (c, draws) -> {
            batch.updateInstances(one, 1);
            // The rectangle starts 30 pixels left of and 10 pixels outside the framebuffer;
            // clipping leaves x 0, width 100 - 30 = 70 and height 50 - 10 = 40.
            draws.draw(batch, 1, new OverlayScissor(-30, -10, 100, 50));
        });
        try {
            hudFrame();
            // The scissor is read from the GL compatibility state after the frame has ended.
            GlCompatState state = VRenderSystem.getCompatState();
            assertEquals(0, state.scissorX());
            assertEquals(70, state.scissorWidth());
            assertEquals(40, state.scissorHeight());
        } finally {
            layer.close();
            batch.close();
            MemoryUtil.memFree(one);
        }
    }
}
