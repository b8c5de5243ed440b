// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.Renderer (not rebuilt): only what CalnoTix calls.
// Offscreen frames on the real device: each frame slot has a primary command buffer and fence;
// beginFrame waits for the slot, runs the deferred frees and completed work (Synchronization.waitFences)
// and starts recording; endFrame submits pending uploads, then the frame. Nothing is drawn.
package net.calnotix.vulkan;

import java.nio.ByteBuffer;

import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.render.texture.ImageUploadHelper;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.framebuffer.SwapChain;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.pass.MainPass;
import net.calnotix.vulkan.queue.CommandPool;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.shader.Pipeline;

import net.minecraft.client.Minecraft;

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
        Synchronization.INSTANCE.waitFences();
        this.frameSerial++;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            frame.begin(stack);
        }
        recording = true;
    }

    public void endFrame() {
        if (!recording) return;
        submitUploads();
        DeviceManager.getGraphicsQueue().submitCommands(this.frames[currentFrame]);
        this.submittedSerial[currentFrame] = this.frameSerial;
        recording = false;
        currentFrame = (currentFrame + 1) % FRAMES;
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

    public void uploadAndBindUBOs(Pipeline pipeline) {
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
        INSTANCE.endFrame();
        submitUploads();
        Vulkan.waitIdle();
        INSTANCE.swapChain.cleanUp();
        INSTANCE.drawer.cleanUp();
        INSTANCE = null;
        currentFrame = 0;
    }

    /** Plain: push constants are not recorded (nothing is drawn). */
    public void pushConstantsExplicit(GraphicsPipeline pipeline, ByteBuffer data) {
    }
}
