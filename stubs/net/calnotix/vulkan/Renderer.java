// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.Renderer (not rebuilt): only what CalnoTix calls.
// Offscreen frames on the real device: each frame slot has a primary command buffer and fence;
// beginFrame waits for the slot, runs the deferred frees and completed work (Synchronization.waitFences)
// and starts recording; endFrame submits pending uploads, then the frame. Nothing is drawn.
package net.calnotix.vulkan;

import net.calnotix.internal.overlay.OverlayManager;
import net.calnotix.internal.overlay.OverlayRenderer;
import net.calnotix.render.PipelineManager;

import java.nio.ByteBuffer;

import net.calnotix.compat.create.CreateDynamicObjectContract;
import net.calnotix.dev.PerformanceProbe;
import net.calnotix.dev.TerrainSurfaceSmokeHarness;
import net.calnotix.render.VboRouteDiagnostics;
import net.calnotix.internal.gpu.ManagedGpuResourceManager;
import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.render.texture.ImageUploadHelper;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.framebuffer.Framebuffer;
import net.calnotix.vulkan.framebuffer.SwapChain;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.pass.MainPass;
import net.calnotix.vulkan.queue.CommandPool;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.shader.Pipeline;

import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.file.Files;
import java.nio.file.Path;
import net.calnotix.Initializer;
import net.calnotix.dev.DevCameraCaptureHandoff;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.vulkan.util.ScreenshotUtil;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;

import static org.lwjgl.vulkan.VK10.vkWaitForFences;

public class Renderer {
    private static final int FRAMES = 2;
    private static Renderer INSTANCE;

    public static boolean skipRendering;
    private static boolean recording;
    private static int currentFrame;

    private final CommandPool.CommandBuffer[] frames = new CommandPool.CommandBuffer[FRAMES];
    private final long[] submittedSerial = new long[FRAMES];
    private final SwapChain swapChain;
    private final MainPass mainPass;
    private final Drawer drawer;
    private long frameSerial;
    private Pipeline boundPipeline;
    private final DevCameraCaptureHandoff devCameraCapture = new DevCameraCaptureHandoff();
    private Path devCameraCaptureDir;
    private String devCameraCaptureStep;

    private Renderer() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (int i = 0; i < FRAMES; i++) this.frames[i] = DeviceManager.getGraphicsQueue().getCommandPool().getCommandBuffer(stack);
        }
        this.swapChain = new SwapChain(Minecraft.getInstance().getWindow().getWidth(), Minecraft.getInstance().getWindow().getHeight());
        this.mainPass = new MainPass(this.swapChain);
        this.drawer = new Drawer();
    }

    /** After Vulkan.initVulkan(): creates the renderer, then the project's runtimes that wait for it. */
    public static void initRenderer() {
        INSTANCE = new Renderer();
        ManagedGpuResourceManager.activateRuntime();
        PipelineManager.init();
        OverlayManager.activateRuntime();
        TerrainSurfaceSmokeHarness.install();
        net.calnotix.compat.opengl.GlCompatRuntime.installIfEnabled();
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static int getFramesNum() {
        return FRAMES;
    }

    public static int getCurrentFrame() {
        return currentFrame;
    }

    /** The frame's primary command buffer while recording, else null. */
    public static VkCommandBuffer getCommandBuffer() {
        return recording ? INSTANCE.frames[currentFrame].handle : null;
    }

    /** The serial of the frame that will carry work recorded now. */
    public static long pendingSubmissionSerial() {
        return INSTANCE == null ? 0L : recording ? INSTANCE.frameSerial : INSTANCE.frameSerial + 1;
    }

    public void beginFrame() {
        if (recording) return;
        CommandPool.CommandBuffer frame = this.frames[currentFrame];
        if (this.submittedSerial[currentFrame] != 0L) {
            Vulkan.checkResult(vkWaitForFences(DeviceManager.vkDevice, frame.fence, true, -1L), "Failed to wait for frame");
            MemoryManager.getInstance().beginFrame(currentFrame, this.submittedSerial[currentFrame]);
        }
        PerformanceProbe.retire(currentFrame);
        Synchronization.INSTANCE.waitFences();
        this.frameSerial++;
        if (swapChainUpdate) { swapChainUpdate = false; swapchainGeneration++; }
        PerformanceProbe.cpuBegin();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            frame.begin(stack);
        }
        recording = true;
        PerformanceProbe.gpuBegin(frame.handle, currentFrame);
    }

    public void endFrame() {
        if (!recording) return;
        captureDevCameraAtSafeFrame();
        GuiFinalAudit.trace("stock_final_presented");
        PerformanceProbe.gpuEnd(this.frames[currentFrame].handle, currentFrame);
        submitUploads();
        TerrainSurfaceSmokeHarness.onUploadFrame(this.frameSerial);
        DeviceManager.getGraphicsQueue().submitCommands(this.frames[currentFrame]);
        PerformanceProbe.cpuEnd();
        VboRouteDiagnostics.flush();
        this.submittedSerial[currentFrame] = this.frameSerial;
        recording = false;
        currentFrame = (currentFrame + 1) % FRAMES;
    }

    /** Asks for <dir>/<step>.png from the swapchain at the next pre-present safe frame; returns the request id. */
    public long requestDevCameraCapture(Path dir, String step) {
        this.devCameraCaptureDir = dir;
        this.devCameraCaptureStep = step;
        return this.devCameraCapture.request();
    }

    public DevCameraCaptureHandoff.Status devCameraCaptureStatus(long requestId) {
        return this.devCameraCapture.status(requestId);
    }

    /** Before the frame is submitted the offscreen swapchain image always counts as acquired. */
    private void captureDevCameraAtSafeFrame() {
        if (!this.devCameraCapture.shouldCaptureAtSafeFrame(true)) return;
        long requestId = this.devCameraCapture.pendingRequestId();
        try (NativeImage image = ScreenshotUtil.takeScreenshot(this.swapChain)) {
            Files.createDirectories(this.devCameraCaptureDir);
            image.writeToFile(this.devCameraCaptureDir.resolve(this.devCameraCaptureStep + ".png"));
            this.devCameraCapture.completeAtSafeFrame(requestId, true);
        } catch (Exception exception) {
            Initializer.LOGGER.error("Dev camera capture {} failed", requestId, exception);
            this.devCameraCapture.fail(requestId);
        }
    }

    /** Submits pending uploads and the work recorded so far, waits for it, and keeps recording. */
    public void flushCmds() {
        submitUploads();
        if (recording) {
            CommandPool.CommandBuffer frame = this.frames[currentFrame];
            DeviceManager.getGraphicsQueue().submitCommands(frame);
            Vulkan.checkResult(vkWaitForFences(DeviceManager.vkDevice, frame.fence, true, -1L), "Failed to wait for frame");
            try (MemoryStack stack = MemoryStack.stackPush()) {
                frame.begin(stack);
            }
        }
        Synchronization.INSTANCE.waitFences();
    }

    private static void submitUploads() {
        if (UploadManager.INSTANCE != null) UploadManager.INSTANCE.submitUploads();
        if (ImageUploadHelper.INSTANCE != null) ImageUploadHelper.INSTANCE.submitCommands();
    }

    public static Drawer getDrawer() {
        return INSTANCE.drawer;
    }

    /** Plain: the pipeline is only recorded (nothing is drawn). */
    public void bindGraphicsPipeline(GraphicsPipeline pipeline) {
        this.boundPipeline = pipeline;
    }

    public Pipeline getBoundPipeline() {
        return this.boundPipeline;
    }

    /** Plain: attachments are not cleared (nothing is drawn). */
    public static void clearAttachments(int glMask) {
    }

    public static void resetViewport() {
    }

    public static void resetScissor() {
    }

    /** Plain: no uniform is uploaded nor descriptor set bound; the probe sees the program's bindings. */
    public void uploadAndBindUBOs(Pipeline pipeline) {
        PerformanceProbe.leaveBindingProgram(PerformanceProbe.enterBindingProgram(pipeline.name));
    }

    public void addUsedPipeline(Pipeline pipeline) {
    }

    public void removeUsedPipeline(Pipeline pipeline) {
    }

    public long getFrameSerial() {
        return this.frameSerial;
    }

    public boolean isRecreatingSwapChain() {
        return false;
    }

    /** No render pass is ever begun by this stand-in. */
    public Object getBoundRenderPass() {
        return null;
    }

    public void endRenderPass(VkCommandBuffer commandBuffer) {
    }

    public MainPass getMainPass() {
        return this.mainPass;
    }

    public SwapChain getSwapChain() {
        return this.swapChain;
    }

    /** Ends a frame still recording, waits for the GPU and drops the renderer. */
    public static void cleanUp() {
        if (INSTANCE == null) return;
        TerrainSurfaceSmokeHarness.shutdown();
        CreateDynamicObjectContract.shutdownPersistentResources();
        INSTANCE.endFrame();
        submitUploads();
        Vulkan.waitIdle();
        OverlayManager.shutdownRuntime();
        OverlayRenderer.INSTANCE.shutdown();
        PipelineManager.destroyPipelines();
        PerformanceProbe.destroy();
        INSTANCE.swapChain.cleanUp();
        INSTANCE.drawer.cleanUp();
        INSTANCE = null;
        currentFrame = 0;
    }

    /** Plain: push constants are not recorded (nothing is drawn). */
    public void pushConstantsExplicit(GraphicsPipeline pipeline, ByteBuffer data) {
    }

    private static boolean swapChainUpdate;
    private static long swapchainGeneration;

    /** The swapchain is rebuilt when the next frame begins (offscreen: only its generation advances). */
    public static void scheduleSwapChainUpdate() {
        swapChainUpdate = true;
    }

    public static long getCurrentSwapchainGeneration() {
        return swapchainGeneration;
    }

    /** Offscreen: no swapchain image is ever acquired. */
    public static boolean hasAcquiredSwapchainImage() {
        return false;
    }

    public static int getCurrentImage() {
        return 0;
    }

    /** No framebuffer is ever bound by this stand-in (nothing is drawn). */
    public Framebuffer getBoundFramebuffer() {
        return null;
    }
}
