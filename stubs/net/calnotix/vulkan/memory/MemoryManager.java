// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.MemoryManager (not rebuilt): only what CalnoTix calls.
// Deferred frees through the project's GpuRetirementQueue: per frame slot, per submission serial, and
// after all submitted work. Creating it again is a memory-manager reset and tells the project's services.
package net.calnotix.vulkan.memory;

import net.calnotix.internal.overlay.OverlayRenderer;

import net.calnotix.compat.create.CreateDynamicObjectContract;
import net.calnotix.compat.create.CreateKineticBatchRenderer;
import net.calnotix.internal.gpu.ManagedGpuResourceManager;
import net.calnotix.internal.gpu.RayTracingManager;
import net.calnotix.internal.gpu.WorldCompositorManager;
import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.render.texture.ImageUploadHelper;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Synchronization;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.sync.GpuRetirementQueue;

import net.calnotix.vulkan.device.DeviceManager;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaBudget;

import static org.lwjgl.vulkan.VK10.VK_MAX_MEMORY_HEAPS;
import static org.lwjgl.vulkan.VK10.VK_MEMORY_HEAP_DEVICE_LOCAL_BIT;

public class MemoryManager {
    private static MemoryManager INSTANCE;

    private final GpuRetirementQueue retirements;

    private MemoryManager(int frames) {
        this.retirements = new GpuRetirementQueue(frames);
    }

    public static MemoryManager getInstance() {
        return INSTANCE;
    }

    /** A second call resets: GPU idle, project services invalidated, old frees run, then a fresh manager. */
    public static void createInstance(int frames) {
        if (INSTANCE != null) {
            // Recorded uploads go out first, so nothing freed below is still to be written.
            UploadManager.INSTANCE.submitUploads();
            ImageUploadHelper.INSTANCE.submitCommands();
            Vulkan.waitIdle();
            RayTracingManager.invalidateForMemoryManagerReset();
            WorldCompositorManager.INSTANCE.invalidateForMemoryManagerReset();
            ManagedGpuResourceManager.invalidateRuntimeForMemoryManagerReset();
            Synchronization.INSTANCE.waitFences();
            CreateDynamicObjectContract.onDeviceResourcesRecreated();
            OverlayRenderer.INSTANCE.invalidateForDeviceReset();
            INSTANCE.retirements.drainAfterDeviceIdle();
        }
        INSTANCE = new MemoryManager(frames);
        CreateKineticBatchRenderer.recreateAfterDeviceResources();
        OverlayRenderer.INSTANCE.recreateAfterDeviceResources();
    }

    /** Runs every pending free (the device must be idle) and drops the manager. */
    public static void destroyInstance() {
        if (INSTANCE != null) INSTANCE.retirements.drainAfterDeviceIdle();
        INSTANCE = null;
    }

    /** Runs once the fence of the frame being recorded (between frames: the last one submitted) has signalled. */
    public void addFrameOp(Runnable op) {
        int frames = Renderer.getFramesNum();
        int frame = Renderer.isRecording() ? Renderer.getCurrentFrame() : (Renderer.getCurrentFrame() + frames - 1) % frames;
        this.retirements.retireAfterFrame(frame, op);
    }

    /** Runs once all GPU work submitted so far, including pending uploads, has completed. */
    public void addGpuRetirementOp(Runnable op) {
        this.retirements.retireAfterSubmission(Renderer.pendingSubmissionSerial(), op);
    }

    /** Runs once the frame with this serial (Renderer.getFrameSerial()) has completed. */
    public void addSubmissionOp(long serial, Runnable op) {
        this.retirements.retireAfterSubmission(serial, op);
    }

    /** Called by the renderer after the slot's fence wait; completedSerial is the frame that fence covered. */
    public void beginFrame(int frame, long completedSerial) {
        this.retirements.beginFrameAfterFence(frame);
        this.retirements.drainCompletedSubmission(completedSerial);
    }

    public int pendingRetirementCount() {
        return this.retirements.pendingCount();
    }

    public static void freeBuffer(long bufferId, long allocation) {
        Vma.vmaDestroyBuffer(Vulkan.getAllocator(), bufferId, allocation);
    }

    /** VMA's allocated bytes over device-local heaps. */
    public int getAllocatedDeviceMemoryMB() {
        return allocatedMB(true);
    }

    /** VMA's allocated bytes over the other (host) heaps. */
    public int getNativeMemoryMB() {
        return allocatedMB(false);
    }

    private static int allocatedMB(boolean deviceLocal) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VmaBudget.Buffer budgets = VmaBudget.calloc(VK_MAX_MEMORY_HEAPS, stack);
            Vma.vmaGetHeapBudgets(Vulkan.getAllocator(), budgets);
            long bytes = 0L;
            for (int i = 0; i < DeviceManager.memoryProperties.memoryHeapCount(); i++) {
                boolean local = (DeviceManager.memoryProperties.memoryHeaps(i).flags() & VK_MEMORY_HEAP_DEVICE_LOCAL_BIT) != 0;
                if (local == deviceLocal) bytes += budgets.get(i).allocationBytes();
            }
            return (int) (bytes >> 20);
        }
    }

    /** Live buffers and images are not counted by this stand-in. */
    public int liveBufferCount() {
        return 0;
    }

    public int liveImageCount() {
        return 0;
    }
}
