/*
 * Runs a development smoke test of the overlay API, driven by system properties read once when the
 * class loads. ensure() builds the atlases, batches and native instance buffers once, then
 * registers a HUD layer and, optionally, a SCREEN layer. Each frame those callbacks rewrite the
 * instance data and queue draws. observe() logs metrics, completion changes and frame state, and
 * schedules screenshots that capturePending() or captureAfterScreen() later write to disk. Atlas
 * region uploads are staged by frame counts once the initial upload completes. shutdown() frees
 * everything and resets every static field, so ensure() can start over.
 */
package net.calnotix.internal.overlay;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.calnotix.Initializer;
import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.gpu.GpuCompletion;
import net.calnotix.api.gpu.GpuImageDescriptor;
import net.calnotix.api.gpu.GpuImageFormat;
import net.calnotix.api.gpu.GpuImageUsage;
import net.calnotix.api.gpu.GpuResourceAccess;
import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.api.overlay.OverlayBatch;
import net.calnotix.api.overlay.OverlayBatchDescriptor;
import net.calnotix.api.overlay.OverlayDrawList;
import net.calnotix.api.overlay.OverlayInstanceLayout;
import net.calnotix.api.overlay.OverlayMetrics;
import net.calnotix.api.overlay.OverlayRenderAccess;
import net.calnotix.api.overlay.OverlayRenderContext;
import net.calnotix.api.overlay.OverlayScissor;
import net.calnotix.api.overlay.OverlayStage;
import net.calnotix.internal.gpu.ManagedGpuResourceManager;
import net.calnotix.vulkan.util.ScreenshotUtil;

import org.lwjgl.system.MemoryUtil;

/**
 * Development-only exercise of the overlay API, switched on through system properties.
 *
 * <p>The harness creates its own atlases and batches through the public facade, draws and updates
 * them, uploads atlas regions, optionally captures screenshots, and releases everything on
 * shutdown.</p>
 */
public final class OverlaySmokeHarness {
    /**
     * Owner identity passed to both the GPU resource facade and the overlay facade, so every
     * resource created here is attributed to it.
     */
    private static final String OWNER_ID = "calnotix.dev_overlay_smoke";
    /**
     * Side length in texels of every atlas; pixel offsets and UV fractions divide by it, so each
     * full upload is 256*256*4 = 262144 bytes.
     */
    private static final int ATLAS_SIZE = 256;

    /**
     * Clamped to 1..10000: a property of 0 yields 1, 50000 yields 10000, and an absent property
     * yields 1000.
     */
    private static final int INSTANCE_COUNT = Math.max(1, Math.min(10_000,
            Integer.getInteger("calnotix.devOverlaySmokeInstances", 1_000)));
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; any other
     * value leaves the feature off.
     */
    private static final boolean ENABLED = Boolean.getBoolean("calnotix.devOverlaySmoke");
    private static final boolean MULTI_DRAW = Boolean.getBoolean("calnotix.devOverlaySmokeMultiDraw");
    private static final boolean SCREEN = Boolean.getBoolean("calnotix.devOverlaySmokeScreen");
    private static final boolean MULTI_BATCH = Boolean.getBoolean("calnotix.devOverlaySmokeMultiBatch");
    private static final boolean VISUAL = Boolean.getBoolean("calnotix.devOverlaySmokeVisual");
    private static final boolean CAPTURE = Boolean.getBoolean("calnotix.devOverlaySmokeCapture");
    /**
     * Screenshots are written here; the directory is created on demand before each capture.
     */
    private static final Path CAPTURE_DIR = Path.of(System.getProperty(
            "calnotix.devOverlaySmokeCaptureDir", "run/runtime_validation/overlay_api_phase1_2"));

    /**
     * Set only after every resource and layer in ensure() exists; the callbacks and observe()
     * check it before touching any other field.
     */
    private static boolean initialized;
    private static ManagedGpuImage atlas;
    private static ManagedGpuImage atlasB;
    private static ManagedGpuImage atlasC;
    private static OverlayBatch batch;
    private static OverlayBatch batchB;
    private static OverlayBatch batchC;
    private static OverlayBatch clipBatch;
    private static ByteBuffer instances;
    private static ByteBuffer clipInstances;
    private static EventSubscription hudLayer;
    private static EventSubscription screenLayer;
    private static GpuResourceAccess resources;
    /**
     * Completion of the primary atlas's full upload; region uploads and the first capture wait for
     * it to report COMPLETE.
     */
    private static GpuCompletion initialUpload;
    /**
     * Holds the last region upload of the current phase; in the multi-region phase only the final
     * of three uploads is kept.
     */
    private static GpuCompletion lastRegionUpload;
    /**
     * -1 means no render callback has run yet; the first callback stores its frame index, and all
     * staged delays count from it.
     */
    private static long firstFrame = -1L;
    private static long regionRequestFrame = -1L;
    /**
     * 0 = no region uploaded, 1 = first region requested, 2 = all regions requested; it never goes
     * past 2.
     */
    private static int regionPhase;
    /**
     * Compared by identity so each completion object is logged once when it finishes.
     */
    private static GpuCompletion lastObservedInitialCompletion;
    private static GpuCompletion lastObservedRegionCompletion;
    /**
     * Long.MIN_VALUE marks "never logged" and is tested explicitly, because frameIndex minus
     * Long.MIN_VALUE would overflow.
     */
    private static long lastMetricsLogFrame = Long.MIN_VALUE;
    private static long lastScreenContextLogFrame = Long.MIN_VALUE;
    /**
     * -1 is never a real count, so the first storage observation always logs.
     */
    private static long lastPayloadAllocationCount = -1L;
    private static long lastPayloadGrowthCount = -1L;
    private static long lastStorageLogFrame = Long.MIN_VALUE;
    private static long lastHudFrame = Long.MIN_VALUE;
    private static long lastScreenFrame = Long.MIN_VALUE;
    /**
     * Label set by requestCapture and consumed by capturePending; while non-null, no new capture
     * is scheduled.
     */
    private static String pendingCapture;
    private static boolean initialCaptureRequested;
    private static boolean partialCaptureRequested;
    private static boolean screenCaptureCompleted;
    /**
     * Last sizes seen by a render callback, kept for the pixel checks that run after the frame,
     * outside any callback.
     */
    private static int lastFramebufferWidth;
    private static int lastFramebufferHeight;
    private static int lastScreenWidth;
    private static int lastScreenHeight;

    private OverlaySmokeHarness() {
    }

    /**
     * Returns early without setting initialized when the overlay or resource facade is
     * unavailable, so a later call retries.
     */
    static void ensure() {
        if (!ENABLED || initialized || !OverlayManager.INSTANCE.isAvailable()) {
            return;
        }
        // Must be assigned before createAtlas and uploadInitialPattern, which read this field.
        resources = ManagedGpuResourceManager.productionAccess(OWNER_ID);
        if (!resources.isAvailable()) {
            return;
        }
        // Any failure during setup calls shutdown(), which closes whatever was created before the
        // failure and resets the state.
        try {
            atlas = createAtlas("overlay-smoke-atlas");
            OverlayRenderAccess overlays = OverlayManager.productionAccess(OWNER_ID);
            batch = overlays.createBatch(new OverlayBatchDescriptor(
                    atlas, INSTANCE_COUNT, "overlay-smoke-batch"));
            // writeInstances fills this with 16 floats per instance, for all INSTANCE_COUNT
            // instances.
            instances = MemoryUtil.memAlloc(OverlayInstanceLayout.byteSize(INSTANCE_COUNT));
            // Only the primary atlas's completion is kept; the completions for atlases B and C are
            // discarded.
            initialUpload = uploadInitialPattern(atlas, "primary", 0);
            if (MULTI_BATCH) {
                atlasB = createAtlas("overlay-smoke-atlas-b");
                atlasC = createAtlas("overlay-smoke-atlas-c");
                batchB = overlays.createBatch(new OverlayBatchDescriptor(
                        atlasB, INSTANCE_COUNT, "overlay-smoke-batch-b"));
                batchC = overlays.createBatch(new OverlayBatchDescriptor(
                        atlasC, INSTANCE_COUNT, "overlay-smoke-batch-c"));
                uploadInitialPattern(atlasB, "batch-b", 1);
                uploadInitialPattern(atlasC, "batch-c", 2);
            }
            if (VISUAL) {
                // The clip batch samples the primary atlas and holds exactly one instance, which
                // writeClipInstance rewrites each frame.
                clipBatch = overlays.createBatch(new OverlayBatchDescriptor(
                        atlas, 1, "overlay-smoke-clip-batch"));
                clipInstances = MemoryUtil.memAlloc(OverlayInstanceLayout.byteSize(1));
            }
            // Layers are registered after every batch and buffer exists; initialized is set just
            // after, and the callbacks return until it is true.
            hudLayer = overlays.registerLayer(OverlayStage.HUD, OverlaySmokeHarness::renderHud);
            if (SCREEN) {
                screenLayer = overlays.registerLayer(OverlayStage.SCREEN, OverlaySmokeHarness::renderScreen);
            }
            initialized = true;
            Initializer.LOGGER.info("OVERLAY_SMOKE_INIT owner={} atlas={}x{} instances={} multiDraw={} multiBatch={} visual={} capture={} screen={}",
                    OWNER_ID, ATLAS_SIZE, ATLAS_SIZE, INSTANCE_COUNT, MULTI_DRAW, MULTI_BATCH,
                    VISUAL, CAPTURE, SCREEN);
        } catch (Throwable failure) {
            Initializer.LOGGER.error("OVERLAY_SMOKE_INIT_FAILED", failure);
            shutdown();
        }
    }

    /**
     * Atlases are square RGBA8 images whose only usage is SAMPLED.
     */
    private static ManagedGpuImage createAtlas(String label) {
        return resources.createImage(new GpuImageDescriptor(ATLAS_SIZE, ATLAS_SIZE,
                GpuImageFormat.RGBA8_UNORM, EnumSet.of(GpuImageUsage.SAMPLED), label));
    }

    /**
     * Metrics are logged on the first call, then at most every 60 frames, but on every frame that
     * shows partial-image upload activity. After that, completions, frame state and capture
     * scheduling are checked on every call.
     */
    static void observe(OverlayStage stage, OverlayMetrics metrics, long frameIndex) {
        if (!initialized || !ENABLED) {
            return;
        }
        boolean firstOrPeriodic = lastMetricsLogFrame == Long.MIN_VALUE
                || frameIndex - lastMetricsLogFrame >= 60L;
        boolean partialActivity = metrics.partialImageUploads() > 0L
                || OverlayManager.partialImageUploadBytesForSmoke() > 0L;
        if (firstOrPeriodic || partialActivity) {
            lastMetricsLogFrame = frameIndex;
            Initializer.LOGGER.info("OVERLAY_SMOKE_METRICS stage={} frame={} enabled={} drawCalls={} batches={} instances={} bytesUploaded={} partialImageUploads={} partialImageBytes={} uploadQueueDepth={} dynamicBufferBytes={} cpuSubmissionNanos={}",
                    stage, frameIndex, metrics.enabled(), metrics.drawCalls(), metrics.batches(),
                    metrics.instances(), metrics.bytesUploaded(), metrics.partialImageUploads(),
                    OverlayManager.partialImageUploadBytesForSmoke(), metrics.imageUploadQueueDepth(),
                    metrics.dynamicBufferBytes(), metrics.cpuSubmissionNanos());
        }
        observeCompletion("initial", initialUpload);
        observeCompletion("region", lastRegionUpload);
        observeFrameState(stage, frameIndex);
        requestCapture(stage, frameIndex);
    }

    /**
     * Layers are closed before the batches they draw, and batches before the atlases they sample;
     * native buffers are freed last. The resets that follow return every field to its class-load
     * value, including the sentinels.
     */
    static void shutdown() {
        if (hudLayer != null) {
            hudLayer.close();
        }
        if (screenLayer != null) {
            screenLayer.close();
        }
        if (batch != null) {
            batch.close();
        }
        if (batchB != null) {
            batchB.close();
        }
        if (batchC != null) {
            batchC.close();
        }
        if (clipBatch != null) {
            clipBatch.close();
        }
        if (atlas != null) {
            atlas.close();
        }
        if (atlasB != null) {
            atlasB.close();
        }
        if (atlasC != null) {
            atlasC.close();
        }
        if (instances != null) {
            MemoryUtil.memFree(instances);
        }
        if (clipInstances != null) {
            MemoryUtil.memFree(clipInstances);
        }
        hudLayer = null;
        screenLayer = null;
        batch = null;
        batchB = null;
        batchC = null;
        clipBatch = null;
        atlas = null;
        atlasB = null;
        atlasC = null;
        instances = null;
        clipInstances = null;
        resources = null;
        initialUpload = null;
        lastRegionUpload = null;
        lastObservedInitialCompletion = null;
        lastObservedRegionCompletion = null;
        firstFrame = -1L;
        regionRequestFrame = -1L;
        regionPhase = 0;
        lastMetricsLogFrame = Long.MIN_VALUE;
        lastScreenContextLogFrame = Long.MIN_VALUE;
        lastPayloadAllocationCount = -1L;
        lastPayloadGrowthCount = -1L;
        lastStorageLogFrame = Long.MIN_VALUE;
        lastHudFrame = Long.MIN_VALUE;
        lastScreenFrame = Long.MIN_VALUE;
        pendingCapture = null;
        initialCaptureRequested = false;
        partialCaptureRequested = false;
        screenCaptureCompleted = false;
        lastFramebufferWidth = 0;
        lastFramebufferHeight = 0;
        lastScreenWidth = 0;
        lastScreenHeight = 0;
        initialized = false;
    }

    /**
     * Runs for the HUD stage each frame: it refreshes the remembered sizes, rewrites every
     * instance and pushes the full buffer to the primary batch, then queues draws by mode.
     */
    private static void renderHud(OverlayRenderContext context, OverlayDrawList draws) {
        if (!initialized || batch == null) {
            return;
        }
        rememberDimensions(context);
        // The first callback of either stage fixes firstFrame.
        if (firstFrame < 0L) {
            firstFrame = context.frameIndex();
        }
        writeInstances(context);
        batch.updateInstances(instances, INSTANCE_COUNT);
        observePayloadStorage(context.frameIndex());
        // All three batches receive the same instance data. The draw counts 1000, 250 and 250 are
        // capped by INSTANCE_COUNT, so with 100 instances each draw covers 100.
        if (MULTI_BATCH) {
            batchB.updateInstances(instances, INSTANCE_COUNT);
            batchC.updateInstances(instances, INSTANCE_COUNT);
            draws.draw(batch, Math.min(INSTANCE_COUNT, 1_000), null);
            draws.draw(batchB, Math.min(INSTANCE_COUNT, 250), null);
            draws.draw(batchC, Math.min(INSTANCE_COUNT, 250), null);
        } else if (MULTI_DRAW) {
            draws.draw(batch, Math.min(INSTANCE_COUNT, 100), null);
            draws.draw(batch, INSTANCE_COUNT, null);
        } else {
            draws.draw(batch, INSTANCE_COUNT, null);
        }
        // The scissor is set in GUI units and scaled to framebuffer pixels. With a 480x270 GUI on
        // a 1920x1080 framebuffer: guiX 240 becomes 960, guiY 212 becomes 848, width 120 becomes
        // 480 and height 34 becomes 136.
        if (VISUAL && clipBatch != null) {
            writeClipInstance(context);
            clipBatch.updateInstances(clipInstances, 1);
            int guiX = Math.max(1, context.screenWidth() / 2);
            int guiY = Math.max(1, context.screenHeight() - 58);
            int guiWidth = Math.max(1, context.screenWidth() / 4);
            int guiHeight = 34;
            draws.draw(clipBatch, 1, new OverlayScissor(
                    framebufferX(context, guiX), framebufferY(context, guiY),
                    framebufferWidth(context, guiWidth), framebufferHeight(context, guiHeight)));
        }
        // Region uploads advance from whichever stage callback runs; both callbacks call this.
        requestRegionUpdatesWhenReady(context.frameIndex());
    }

    /**
     * Same per-frame work as renderHud, but without the clip batch. It logs the mouse and screen
     * context every 60 frames, and its default mode draws a single instance.
     */
    private static void renderScreen(OverlayRenderContext context, OverlayDrawList draws) {
        if (!initialized || batch == null) {
            return;
        }
        rememberDimensions(context);
        if (firstFrame < 0L) {
            firstFrame = context.frameIndex();
        }
        writeInstances(context);
        batch.updateInstances(instances, INSTANCE_COUNT);
        observePayloadStorage(context.frameIndex());
        requestRegionUpdatesWhenReady(context.frameIndex());
        if (lastScreenContextLogFrame == Long.MIN_VALUE
                || context.frameIndex() - lastScreenContextLogFrame >= 60L) {
            lastScreenContextLogFrame = context.frameIndex();
            Initializer.LOGGER.info("OVERLAY_SMOKE_SCREEN_CONTEXT frame={} mouseX={} mouseY={} screen={}x{}",
                    context.frameIndex(), context.mouseX(), context.mouseY(),
                    context.screenWidth(), context.screenHeight());
        }
        if (MULTI_BATCH) {
            batchB.updateInstances(instances, INSTANCE_COUNT);
            batchC.updateInstances(instances, INSTANCE_COUNT);
            draws.draw(batch, Math.min(INSTANCE_COUNT, 1_000), null);
            draws.draw(batchB, Math.min(INSTANCE_COUNT, 250), null);
            draws.draw(batchC, Math.min(INSTANCE_COUNT, 250), null);
        } else if (MULTI_DRAW) {
            draws.draw(batch, Math.min(INSTANCE_COUNT, 100), null);
            draws.draw(batch, INSTANCE_COUNT, null);
        } else {
            draws.draw(batch, Math.min(INSTANCE_COUNT, 1), null);
        }
    }

    /**
     * Fills the whole atlas with blue (24,72,176). It then draws a 64x64 arrow at the origin, a
     * white 32x32 square at x 64 and a red-tinted square at x 96, whose red is 40 + variant*55
     * (150 for variant 2). The staging buffer is freed as soon as the upload call returns.
     */
    private static GpuCompletion uploadInitialPattern(ManagedGpuImage image, String label, int variant) {
        ByteBuffer pixels = MemoryUtil.memAlloc(ATLAS_SIZE * ATLAS_SIZE * 4);
        try {
            for (int y = 0; y < ATLAS_SIZE; y++) {
                for (int x = 0; x < ATLAS_SIZE; x++) {
                    putPixel(pixels, x, y, 24, 72, 176, 255);
                }
            }
            drawArrow(pixels, 0, 0, 64, variant);
            fillRect(pixels, 64, 0, 32, 32, 255, 255, 255, 255);
            fillRect(pixels, 96, 0, 32, 32, 40 + variant * 55, 40, 40, 255);
            // putPixel uses absolute puts that leave the position at 0, so resetting position and
            // limit makes remaining() the full 262144 bytes.
            pixels.position(0).limit(pixels.capacity());
            GpuCompletion completion = resources.upload(image, pixels);
            Initializer.LOGGER.info("OVERLAY_SMOKE_INITIAL_UPLOAD label={} bytes={}", label, pixels.remaining());
            return completion;
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    /**
     * Writes one 64-byte record per instance: rectangle, UV rectangle, RGBA tint, and then
     * rotation, pivot x, pivot y and a zero float. Screen size is clamped to at least 320x240;
     * because height*0.18 is then at least 43.2, iconSize always comes out as 42.
     */
    private static void writeInstances(OverlayRenderContext context) {
        instances.clear();
        float width = Math.max(320.0f, context.screenWidth());
        float height = Math.max(240.0f, context.screenHeight());
        float iconSize = Math.min(42.0f, Math.max(26.0f, height * 0.18f));
        float top = 10.0f;
        for (int index = 0; index < INSTANCE_COUNT; ++index) {
            float x;
            float y;
            float rectWidth;
            float rectHeight;
            float rotation = 0.0f;
            float red = 1.0f;
            float green = 1.0f;
            float blue = 1.0f;
            float alpha = 1.0f;
            float localPivotX;
            float localPivotY;
            float u0;
            float v0;
            float u1;
            float v1;
            // Indices 0-3 are four icons 50 units apart (x = 10, 60, 110, 160), rotated by 0, 45,
            // 90 and 180 degrees about their own centres. They sample the top-left quarter of the
            // atlas, which holds the 64x64 arrow.
            if (index < 4) {
                x = 10.0f + index * (iconSize + 8.0f);
                y = top;
                rectWidth = iconSize;
                rectHeight = iconSize;
                rotation = switch (index) { case 1 -> (float) Math.PI / 4.0f;
                    case 2 -> (float) Math.PI / 2.0f; case 3 -> (float) Math.PI; default -> 0.0f; };
                localPivotX = x + rectWidth / 2.0f;
                localPivotY = y + rectHeight / 2.0f;
                u0 = 0.00f; v0 = 0.00f; u1 = 0.25f; v1 = 0.25f;
            } else if (index == 4 || index == 5 || index == 6) {
                float sharedPivotX = Math.min(width - 90.0f, width * 0.68f);
                float sharedPivotY = Math.min(height - 56.0f, height * 0.63f);
                x = sharedPivotX + (index - 5) * 30.0f - 10.0f;
                y = sharedPivotY - 10.0f;
                rectWidth = 20.0f;
                rectHeight = 20.0f;
                rotation = (float) Math.PI / 4.0f;
                localPivotX = sharedPivotX;
                localPivotY = sharedPivotY;
                u0 = 0.00f; v0 = 0.00f; u1 = 0.25f; v1 = 0.25f;
            } else if (index == 7 || index == 8) {
                x = 205.0f + (index - 7) * 28.0f;
                y = top + 8.0f;
                rectWidth = 52.0f;
                rectHeight = 34.0f;
                localPivotX = x + rectWidth / 2.0f;
                localPivotY = y + rectHeight / 2.0f;
                red = index == 7 ? 1.0f : 0.10f;
                green = index == 7 ? 0.10f : 0.20f;
                blue = index == 7 ? 0.10f : 1.0f;
                alpha = 0.50f;
                u0 = 0.25f; v0 = 0.00f; u1 = 0.375f; v1 = 0.125f;
            } else if (index == 9 || index == 10 || index == 11) {
                x = 18.0f + (index - 9) * 54.0f;
                y = height - 48.0f;
                rectWidth = 42.0f;
                rectHeight = 30.0f;
                localPivotX = x + rectWidth / 2.0f;
                localPivotY = y + rectHeight / 2.0f;
                u0 = ((index - 9) * 64.0f) / ATLAS_SIZE; v0 = 0.50f;
                u1 = u0 + 16.0f / ATLAS_SIZE;
                v1 = v0 + (index == 11 ? 8.0f : 16.0f) / ATLAS_SIZE;
            } else if (index == 12) {
                x = 180.0f;
                y = height - 48.0f;
                rectWidth = 42.0f;
                rectHeight = 30.0f;
                localPivotX = x + rectWidth / 2.0f;
                localPivotY = y + rectHeight / 2.0f;
                u0 = 48.0f / ATLAS_SIZE; v0 = 0.50f;
                u1 = u0 + 16.0f / ATLAS_SIZE; v1 = v0 + 16.0f / ATLAS_SIZE;
            } else {
                int column = (index - 12) % 40;
                int row = (index - 12) / 40;
                x = 10.0f + column * 8.0f;
                y = 76.0f + row * 8.0f;
                rectWidth = 6.0f;
                rectHeight = 6.0f;
                localPivotX = x + rectWidth / 2.0f;
                localPivotY = y + rectHeight / 2.0f;
                alpha = 0.45f + (index % 5) * 0.10f;
                u0 = 0.00f; v0 = 0.00f; u1 = 0.25f; v1 = 0.25f;
            }
            // The field order here must match the record layout read by the overlay batches.
            instances.putFloat(x).putFloat(y).putFloat(rectWidth).putFloat(rectHeight);
            instances.putFloat(u0).putFloat(v0).putFloat(u1).putFloat(v1);
            instances.putFloat(red).putFloat(green).putFloat(blue).putFloat(alpha);
            instances.putFloat(rotation).putFloat(localPivotX).putFloat(localPivotY).putFloat(0.0f);
        }
        // Flip makes the limit the bytes written and the position 0, so updateInstances sees
        // exactly INSTANCE_COUNT records.
        instances.flip();
    }

    /**
     * Nothing happens until the initial upload is COMPLETE. Phase 0 waits 30 frames from
     * firstFrame and then uploads a red 16x16 region (1024 bytes). Phase 1 waits for that upload
     * to complete and 30 more frames, then uploads green and blue 16x16 regions and a yellow 32x8
     * region, each 1024 bytes.
     */
    private static void requestRegionUpdatesWhenReady(long frameIndex) {
        if (initialUpload == null || initialUpload.status() != GpuCompletion.Status.COMPLETE) {
            return;
        }
        if (regionPhase == 0 && firstFrame >= 0L && frameIndex - firstFrame >= 30L) {
            lastRegionUpload = uploadRegion(0, 128, 16, 16, 232, 48, 48);
            regionPhase = 1;
            regionRequestFrame = frameIndex;
            Initializer.LOGGER.info("OVERLAY_SMOKE_PARTIAL_REQUEST phase=one x=0 y=128 width=16 height=16 bytes=1024");
        } else if (regionPhase == 1 && lastRegionUpload != null
                && lastRegionUpload.status() == GpuCompletion.Status.COMPLETE
                && frameIndex - regionRequestFrame >= 30L) {
            uploadRegion(64, 128, 16, 16, 48, 232, 48);
            uploadRegion(192, 128, 16, 16, 48, 112, 232);
            lastRegionUpload = uploadRegion(128, 128, 32, 8, 232, 232, 48);
            regionPhase = 2;
            Initializer.LOGGER.info("OVERLAY_SMOKE_PARTIAL_REQUEST phase=multiple bytes=1024+1024+1024");
        }
    }

    /**
     * Builds a solid-colour RGBA buffer of width*height*4 bytes and uploads it into the primary
     * atlas at (x, y). The buffer is freed as soon as the upload call returns.
     */
    private static GpuCompletion uploadRegion(
            int x, int y, int width, int height, int red, int green, int blue) {
        ByteBuffer region = MemoryUtil.memAlloc(width * height * 4);
        try {
            for (int index = 0; index < width * height; ++index) {
                int offset = index * 4;
                region.put(offset, (byte) red);
                region.put(offset + 1, (byte) green);
                region.put(offset + 2, (byte) blue);
                region.put(offset + 3, (byte) 255);
            }
            // The absolute puts leave the position at 0; the limit is reset so the whole region
            // counts as remaining.
            region.position(0).limit(region.capacity());
            return resources.uploadRegion(atlas, 0, x, y, width, height, region);
        } finally {
            MemoryUtil.memFree(region);
        }
    }

    /**
     * Row-major RGBA offset: pixel (1, 2) starts at (2*256 + 1)*4 = 2052. Bounds are checked only
     * by the buffer itself.
     */
    private static void putPixel(ByteBuffer pixels, int x, int y, int red, int green, int blue, int alpha) {
        int offset = (y * ATLAS_SIZE + x) * 4;
        pixels.put(offset, (byte) red);
        pixels.put(offset + 1, (byte) green);
        pixels.put(offset + 2, (byte) blue);
        pixels.put(offset + 3, (byte) alpha);
    }

    /**
     * Covers columns x..x+width-1 and rows y..y+height-1 with one colour.
     */
    private static void fillRect(ByteBuffer pixels, int x, int y, int width, int height,
            int red, int green, int blue, int alpha) {
        for (int row = y; row < y + height; ++row) {
            for (int column = x; column < x + width; ++column) {
                putPixel(pixels, column, row, red, green, blue, alpha);
            }
        }
    }

    /**
     * Paints a variant-tinted square, then an arrow in it. The shaft spans columns 8..38 and rows
     * 27..36. The head at column c covers rows within c-28 of row 32, so column 40 covers rows
     * 20..44, within the loop's bounds of rows 12..51 and columns 8..55. For variant 2 the arrow
     * colour is (250, 170, 90).
     */
    private static void drawArrow(ByteBuffer pixels, int x, int y, int size, int variant) {
        fillRect(pixels, x, y, size, size, 18 + variant * 12, 30, 80, 255);
        int arrowRed = 250, arrowGreen = 220 - variant * 25, arrowBlue = 40 + variant * 25;
        for (int row = 12; row < 52; ++row) {
            for (int column = 8; column < 56; ++column) {
                boolean shaft = column >= 8 && column <= 38 && row >= 27 && row < 37;
                boolean head = column >= 28 && Math.abs(row - 32) <= (column - 28);
                if (shaft || head) {
                    putPixel(pixels, x + column, y + row, arrowRed, arrowGreen, arrowBlue, 255);
                }
            }
        }
        // A white 5x5 square in the top-left corner of the arrow tile.
        fillRect(pixels, x + 4, y + 4, 5, 5, 255, 255, 255, 255);
    }

    /**
     * Logs a completion once it reports complete, at most once per distinct completion object,
     * keeping separate memory for the "initial" and the region uploads.
     */
    private static void observeCompletion(String label, GpuCompletion completion) {
        if (completion == null || !completion.isComplete()) {
            return;
        }
        if ("initial".equals(label)) {
            if (completion == lastObservedInitialCompletion) {
                return;
            }
            lastObservedInitialCompletion = completion;
        } else {
            if (completion == lastObservedRegionCompletion) {
                return;
            }
            lastObservedRegionCompletion = completion;
        }
        Initializer.LOGGER.info("OVERLAY_SMOKE_COMPLETION label={} status={} diagnostic={}",
                label, completion.status(), completion.diagnostic());
    }

    /**
     * Storage counters are read only when the primary batch is an OverlayBatchImpl, and logged
     * only when either count changes.
     */
    private static void observePayloadStorage(long frameIndex) {
        if (!(batch instanceof OverlayBatchImpl implementation)) {
            return;
        }
        long allocations = implementation.nativeAllocationCount();
        long growths = implementation.nativeGrowthCount();
        if (allocations != lastPayloadAllocationCount || growths != lastPayloadGrowthCount) {
            lastPayloadAllocationCount = allocations;
            lastPayloadGrowthCount = growths;
            Initializer.LOGGER.info("OVERLAY_SMOKE_PAYLOAD_STORAGE frame={} nativeAllocations={} nativeGrowths={}",
                    frameIndex, allocations, growths);
        }
    }

    /**
     * The stage-pair line is logged when the SCREEN observation carries the same frame index as
     * the last HUD observation, which requires HUD to be observed first within that frame. The
     * storage snapshot is logged from HUD at most every 60 frames.
     */
    private static void observeFrameState(OverlayStage stage, long frameIndex) {
        OverlayRenderer.DebugSnapshot storage = OverlayRenderer.INSTANCE.debugSnapshot();
        if (stage == OverlayStage.HUD) {
            lastHudFrame = frameIndex;
        } else if (stage == OverlayStage.SCREEN) {
            lastScreenFrame = frameIndex;
            if (lastHudFrame == frameIndex) {
                Initializer.LOGGER.info("OVERLAY_SMOKE_STAGE_PAIR frame={} hudFrame={} screenFrame={} equal=true",
                        frameIndex, lastHudFrame, lastScreenFrame);
            }
        }
        if (stage == OverlayStage.HUD && (lastStorageLogFrame == Long.MIN_VALUE
                || frameIndex - lastStorageLogFrame >= 60L)) {
            lastStorageLogFrame = frameIndex;
            Initializer.LOGGER.info("OVERLAY_SMOKE_FRAME_STATE frameSerial={} stage={} frameSlot={} framesInFlight={} firstInstance={} frameCapacity={} growthCount={} uploadedInstances={} drawInstances={}",
                    frameIndex, stage, storage.frameSlot(), storage.framesInFlight(), storage.firstInstance(),
                    storage.frameCapacity(), storage.growthCount(), storage.uploadedInstances(), storage.drawInstances());
        }
    }

    /**
     * Only the HUD stage schedules captures, and only one can be pending at a time. The initial
     * capture comes 20 frames after firstFrame once the initial upload is complete. The partial
     * capture comes after phase 2, once the final region upload completes. Each is requested at
     * most once.
     */
    private static void requestCapture(OverlayStage stage, long frameIndex) {
        if (!CAPTURE || stage != OverlayStage.HUD || pendingCapture != null) {
            return;
        }
        if (!initialCaptureRequested && initialUpload != null
                && initialUpload.status() == GpuCompletion.Status.COMPLETE
                && firstFrame >= 0L && frameIndex - firstFrame >= 20L) {
            initialCaptureRequested = true;
            pendingCapture = "hud_initial";
        } else if (!partialCaptureRequested && regionPhase >= 2
                && lastRegionUpload != null && lastRegionUpload.status() == GpuCompletion.Status.COMPLETE) {
            partialCaptureRequested = true;
            pendingCapture = "hud_partial";
        }
    }

    /**
     * The label is cleared before any I/O, so a failed capture is not retried. The file name uses
     * firstFrame rather than the current frame: with firstFrame 500, both captures end in
     * "_frame_500.png".
     */
    public static void capturePending(Minecraft minecraft) {
        if (!CAPTURE || !initialized || pendingCapture == null) {
            return;
        }
        String label = pendingCapture;
        pendingCapture = null;
        try {
            Files.createDirectories(CAPTURE_DIR);
            Path file = CAPTURE_DIR.resolve(label + "_frame_" + Math.max(0L, firstFrame) + ".png");
            try (NativeImage image = ScreenshotUtil.takeScreenshot(minecraft.getMainRenderTarget())) {
                image.writeToFile(file);
                Initializer.LOGGER.info("OVERLAY_SMOKE_CAPTURE label={} file={} width={} height={}",
                        label, file, image.getWidth(), image.getHeight());
                if ("hud_partial".equals(label)) {
                    // These GUI points are the centres of instances 9-12: x = 18+21, 72+21, 126+21
                    // and 180+21, and y = height - 48 + 15.
                    logPixelOracle(image, "red", 39.0f, lastScreenHeight - 33.0f, 232, 48, 48);
                    logPixelOracle(image, "green", 93.0f, lastScreenHeight - 33.0f, 48, 232, 48);
                    logPixelOracle(image, "yellow", 147.0f, lastScreenHeight - 33.0f, 232, 232, 48);
                    logPixelOracle(image, "preserved-blue", 201.0f, lastScreenHeight - 33.0f, 24, 72, 176);
                }
            }
        } catch (Throwable failure) {
            Initializer.LOGGER.warn("OVERLAY_SMOKE_CAPTURE_FAILED label={}", label, failure);
        }
    }

    /**
     * Runs at most once per initialization, and only with a world loaded and a pause, container or
     * options screen open; failures still count as done.
     */
    public static void captureAfterScreen(Minecraft minecraft) {
        if (!CAPTURE || !SCREEN || !initialized || screenCaptureCompleted
                || minecraft.level == null || minecraft.screen == null
                || !(minecraft.screen instanceof PauseScreen
                || minecraft.screen instanceof AbstractContainerScreen<?>
                || minecraft.screen instanceof OptionsScreen)) {
            return;
        }
        screenCaptureCompleted = true;
        try {
            Files.createDirectories(CAPTURE_DIR);
            Path file = CAPTURE_DIR.resolve("screen_overlay_frame_"
                    + Math.max(0L, firstFrame) + ".png");
            try (NativeImage image = ScreenshotUtil.takeScreenshot(minecraft.getMainRenderTarget())) {
                image.writeToFile(file);
                Initializer.LOGGER.info("OVERLAY_SMOKE_CAPTURE label=screen_overlay file={} width={} height={} screen={}",
                        file, image.getWidth(), image.getHeight(), minecraft.screen.getClass().getName());
            }
        } catch (Throwable failure) {
            Initializer.LOGGER.warn("OVERLAY_SMOKE_CAPTURE_FAILED label=screen_overlay", failure);
        }
    }

    /**
     * Scales a GUI point to image pixels and clamps it to the image. With a 480x270 GUI and a
     * 1920x1080 image, (39, 237) maps to (156, 948). Red is taken from the low byte, then green
     * and blue from the next two.
     */
    private static void logPixelOracle(NativeImage image, String label, float guiX, float guiY,
            int expectedRed, int expectedGreen, int expectedBlue) {
        int width = Math.max(1, lastScreenWidth);
        int height = Math.max(1, lastScreenHeight);
        int x = Math.max(0, Math.min(image.getWidth() - 1,
                Math.round(guiX * image.getWidth() / width)));
        int y = Math.max(0, Math.min(image.getHeight() - 1,
                Math.round(guiY * image.getHeight() / height)));
        int actual = image.getPixelRGBA(x, y);
        int red = actual & 255;
        int green = (actual >>> 8) & 255;
        int blue = (actual >>> 16) & 255;
        boolean pass = pixelMatches(expectedRed, expectedGreen, expectedBlue, red, green, blue);
        Initializer.LOGGER.info("OVERLAY_SMOKE_PIXEL_ORACLE label={} x={} y={} expected={} actual={} pass={}",
                label, x, y, rgbHex(expectedRed, expectedGreen, expectedBlue), rgbHex(red, green, blue), pass);
    }

    private static String rgbHex(int red, int green, int blue) {
        return String.format("#%02X%02X%02X", red, green, blue);
    }

    /**
     * The expected colour selects a rule: red needs red at least 48 above both other channels,
     * green needs margins of 32 and 80, and yellow needs red and green at least 140 with blue at
     * most 120. Any other colour must be within 32 on each channel, so blue (24,72,176) accepts
     * (30,80,170).
     */
    private static boolean pixelMatches(int expectedRed, int expectedGreen, int expectedBlue,
            int red, int green, int blue) {
        if (expectedRed > 180 && expectedGreen < 100 && expectedBlue < 100) {
            return red >= green + 48 && red >= blue + 48;
        }
        if (expectedGreen > 180 && expectedRed < 100 && expectedBlue < 100) {
            return green >= red + 32 && green >= blue + 80;
        }
        if (expectedRed > 180 && expectedGreen > 180 && expectedBlue < 100) {
            return red >= 140 && green >= 140 && blue <= 120;
        }
        return Math.abs(red - expectedRed) <= 32
                && Math.abs(green - expectedGreen) <= 32
                && Math.abs(blue - expectedBlue) <= 32;
    }

    /**
     * One 124x36 quad from (w/2-42, h-60), tinted (1, 0.85, 0.05) over the white texels and
     * pivoting at its centre. The HUD scissor starts at w/2 and h-58, so for a width of 480 the
     * quad spans x 198..322 but only 240..322 can show.
     */
    private static void writeClipInstance(OverlayRenderContext context) {
        float x = context.screenWidth() / 2.0f - 42.0f;
        float y = context.screenHeight() - 60.0f;
        clipInstances.clear();
        clipInstances.putFloat(x).putFloat(y).putFloat(124.0f).putFloat(36.0f);
        clipInstances.putFloat(0.25f).putFloat(0.0f).putFloat(0.375f).putFloat(0.125f);
        clipInstances.putFloat(1.0f).putFloat(0.85f).putFloat(0.05f).putFloat(1.0f);
        clipInstances.putFloat(0.0f).putFloat(x + 62.0f).putFloat(y + 18.0f).putFloat(0.0f);
        clipInstances.flip();
    }

    /**
     * Kept for logPixelOracle, which runs after the frame without a render context.
     */
    private static void rememberDimensions(OverlayRenderContext context) {
        lastFramebufferWidth = context.framebufferWidth();
        lastFramebufferHeight = context.framebufferHeight();
        lastScreenWidth = context.screenWidth();
        lastScreenHeight = context.screenHeight();
    }

    /**
     * GUI-to-framebuffer scaling by framebuffer/screen ratio, rounded; Math.max(1, ...) keeps a
     * zero screen width from dividing by zero.
     */
    private static int framebufferX(OverlayRenderContext context, int guiX) {
        return Math.round((float) (guiX * context.framebufferWidth())
                / Math.max(1, context.screenWidth()));
    }

    private static int framebufferY(OverlayRenderContext context, int guiY) {
        return Math.round((float) (guiY * context.framebufferHeight())
                / Math.max(1, context.screenHeight()));
    }

    private static int framebufferWidth(OverlayRenderContext context, int guiWidth) {
        return Math.round((float) (guiWidth * context.framebufferWidth())
                / Math.max(1, context.screenWidth()));
    }

    private static int framebufferHeight(OverlayRenderContext context, int guiHeight) {
        return Math.round((float) (guiHeight * context.framebufferHeight())
                / Math.max(1, context.screenHeight()));
    }
}
