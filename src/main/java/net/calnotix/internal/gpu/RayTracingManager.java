/*
 * Coordinates ray tracing on the render thread. It gates each owner's access on a declared
 * RAY_TRACING_PIPELINE requirement, on enabled device capabilities and on renderer readiness, and
 * it checks the buffers, images, structures and pipelines that owners pass in. Each frame it
 * records every registered pass into the renderer's command buffer and flags when the main render
 * pass must be rebound. It tracks acceleration structures, pipelines and passes in
 * insertion-ordered sets, and closing a resource disables the passes that depend on it.
 * Destruction is deferred through retire onto memory-manager frame ops, or runs at once inside
 * drain, which waits for the device to go idle before tearing everything down. It also supplies
 * one-shot command submission, global memory barriers, buffer device addresses, optional
 * checkpoint diagnostics and a VMA-backed Storage buffer.
 */
package net.calnotix.internal.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.calnotix.Initializer;
import net.calnotix.api.device.DeviceCapability;
import net.calnotix.api.device.DeviceCapabilitySnapshot;
import net.calnotix.api.device.DeviceCapabilityState;
import net.calnotix.api.device.DeviceRequirementRegistration;
import net.calnotix.api.device.DeviceRequirementStatus;
import net.calnotix.api.gpu.GpuBufferUsage;
import net.calnotix.api.gpu.GpuImageFormat;
import net.calnotix.api.gpu.GpuImageUsage;
import net.calnotix.api.gpu.GpuResourceState;
import net.calnotix.api.gpu.ManagedGpuBuffer;
import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.api.raytracing.AccelerationStructureType;
import net.calnotix.api.raytracing.ManagedAccelerationStructure;
import net.calnotix.api.raytracing.ManagedRayTracingPipeline;
import net.calnotix.api.raytracing.RayTracingAccess;
import net.calnotix.api.raytracing.RayTracingException;
import net.calnotix.api.raytracing.RayTracingFailure;
import net.calnotix.api.raytracing.RayTracingPassRegistration;
import net.calnotix.api.raytracing.RayTracingResourceState;
import net.calnotix.internal.device.DeviceRequirementRegistry;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Synchronization;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.Buffer;
import net.calnotix.vulkan.queue.CommandPool;
import net.calnotix.vulkan.queue.GraphicsQueue;
import net.calnotix.vulkan.queue.Queue;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.KHRBufferDeviceAddress;
import org.lwjgl.vulkan.NVDeviceDiagnosticCheckpoints;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VKCapabilitiesDevice;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkBufferDeviceAddressInfo;
import org.lwjgl.vulkan.VkCheckpointDataNV;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkMemoryBarrier;
import org.lwjgl.vulkan.VkSubmitInfo;

public final class RayTracingManager {
    /**
     * Markers that checkpoint writes into command buffers and that checkpointName maps back to
     * labels when recordDeviceLost reads the queue's checkpoint data; each value must stay
     * distinct or the log would mislabel the last stage reached.
     */
    static final long CHECKPOINT_RT_FRAME_BEGIN = 1L;
    static final long CHECKPOINT_BEFORE_IMAGE_BARRIER = 2L;
    static final long CHECKPOINT_AFTER_IMAGE_BARRIER = 3L;
    static final long CHECKPOINT_BEFORE_RT_BIND = 4L;
    static final long CHECKPOINT_AFTER_RT_BIND = 5L;
    static final long CHECKPOINT_BEFORE_TRACE = 6L;
    static final long CHECKPOINT_AFTER_TRACE = 7L;
    static final long CHECKPOINT_BEFORE_COMPOSITOR = 8L;
    static final long CHECKPOINT_AFTER_COMPOSITOR = 9L;
    /**
     * Single shared instance; every static entry point, such as executeWorldWork and shutdown,
     * acts on this object.
     */
    private static final RayTracingManager INSTANCE = new RayTracingManager();

    /**
     * Insertion-ordered sets, so per-frame execution and teardown visit entries in registration
     * order; loops that close or disable entries iterate over ArrayList copies so the sets may
     * change during the loop.
     */
    final Set<ManagedAccelerationStructureImpl> structures = new LinkedHashSet<>();
    final Set<ManagedRayTracingPipelineImpl> pipelines = new LinkedHashSet<>();
    final Set<RayTracingPassRegistrationImpl> passes = new LinkedHashSet<>();
    /**
     * Pending destruction actions; each is removed by whichever runs first, its frame op or drain,
     * so each action runs at most once.
     */
    private final Set<Runnable> retirements = new LinkedHashSet<>();
    /**
     * Set only by a shutdown drain and never cleared in this class; once true, available returns
     * false, requireAccess throws SHUTDOWN and executeWorldWork does nothing.
     */
    private volatile boolean stopped;
    /**
     * True only while drain is tearing down, so that retire runs actions inline instead of queuing
     * frame ops after the device has already been idled.
     */
    private boolean draining;
    /**
     * Lazily filled by properties() and cleared by drain, so the next use after a memory-manager
     * reset queries the device again.
     */
    private RayTracingDeviceProperties properties;
    /**
     * Set when any pass reports that it ended the world render pass; read and cleared by
     * restoreWorldRenderPassIfNeeded.
     */
    private boolean worldRenderPassEnded;

    private RayTracingManager() {
    }

    /**
     * The owner is trimmed before use, so " addon " and "addon" name the same owner; a null, empty
     * or whitespace-only owner throws OWNER_REQUIREMENT_MISSING.
     */
    public static RayTracingAccess productionAccess(String owner) {
        if (owner == null || owner.isBlank()) {
            throw failure(RayTracingFailure.OWNER_REQUIREMENT_MISSING, "A nonblank addon owner is required");
        }
        return new RayTracingAccessImpl(owner.trim(), INSTANCE);
    }

    /**
     * Non-throwing readiness check; every condition must hold, and the registry lookup and
     * snapshot are taken fresh on each call, so the result follows capability changes.
     */
    boolean available(String owner) {
        DeviceRequirementRegistry registry = DeviceRequirementRegistry.INSTANCE;
        Optional<DeviceRequirementRegistration> declaration = registry.find(owner, DeviceCapability.RAY_TRACING_PIPELINE);
        DeviceCapabilitySnapshot snapshot = registry.snapshot();
        return !stopped
                && declaration.isPresent()
                && declaration.get().status() == DeviceRequirementStatus.ENABLED
                && enabled(snapshot)
                && ManagedGpuResourceManager.instance().isAvailable()
                && Vulkan.getVkDevice() != null
                && DeviceManager.getGraphicsQueue() != null;
    }

    /**
     * Only the LOGICAL_DEVICE_CREATED phase counts, and all three capabilities must be exactly
     * ENABLED; any other state of any one of them makes this false.
     */
    private static boolean enabled(DeviceCapabilitySnapshot snapshot) {
        return snapshot.phase() == DeviceCapabilitySnapshot.Phase.LOGICAL_DEVICE_CREATED
                && snapshot.state(DeviceCapability.BUFFER_DEVICE_ADDRESS) == DeviceCapabilityState.ENABLED
                && snapshot.state(DeviceCapability.ACCELERATION_STRUCTURE) == DeviceCapabilityState.ENABLED
                && snapshot.state(DeviceCapability.RAY_TRACING_PIPELINE) == DeviceCapabilityState.ENABLED;
    }

    /**
     * Throwing counterpart of available that tests in a fixed order (thread, shutdown, owner
     * declaration, capabilities, renderer readiness, entry points), so the caller gets the most
     * specific failure category; for example, a missing declaration reports
     * OWNER_REQUIREMENT_MISSING before any capability problem.
     */
    void requireAccess(String owner) {
        requireRenderThread();
        if (stopped) {
            throw failure(RayTracingFailure.SHUTDOWN, "Ray tracing service has shut down");
        }
        DeviceRequirementRegistry registry = DeviceRequirementRegistry.INSTANCE;
        Optional<DeviceRequirementRegistration> declaration = registry.find(owner, DeviceCapability.RAY_TRACING_PIPELINE);
        if (declaration.isEmpty() || declaration.get().status() != DeviceRequirementStatus.ENABLED) {
            throw failure(RayTracingFailure.OWNER_REQUIREMENT_MISSING,
                    "Owner must declare an ENABLED RAY_TRACING_PIPELINE requirement");
        }
        if (!enabled(registry.snapshot())) {
            throw failure(RayTracingFailure.CAPABILITY_NOT_ENABLED,
                    "Buffer addresses, acceleration structures and ray tracing pipelines must all be ENABLED");
        }
        // available repeats the earlier checks, so reaching SERVICE_UNAVAILABLE means the
        // declaration and capabilities passed but the resource manager, device, graphics queue or
        // memory types are not ready.
        if (!available(owner) || MemoryTypes.GPU_MEM == null || MemoryTypes.HOST_MEM == null) {
            throw failure(RayTracingFailure.SERVICE_UNAVAILABLE, "Ray tracing awaits renderer readiness");
        }
        // A zero function pointer means the command was not loaded; buffer addresses pass if
        // either the core or the KHR entry point exists, matching the fallback in address.
        VKCapabilitiesDevice caps = device().getCapabilities();
        if (caps.vkCreateAccelerationStructureKHR == 0L || caps.vkCmdBuildAccelerationStructuresKHR == 0L
                || caps.vkCreateRayTracingPipelinesKHR == 0L || caps.vkCmdTraceRaysKHR == 0L
                || (caps.vkGetBufferDeviceAddress == 0L && caps.vkGetBufferDeviceAddressKHR == 0L)) {
            throw failure(RayTracingFailure.CAPABILITY_NOT_ENABLED,
                    "Required ray tracing entry points are unavailable");
        }
    }

    static void requireRenderThread() {
        if (!RenderSystem.isOnRenderThread()) {
            throw failure(RayTracingFailure.WRONG_THREAD, "Ray tracing operations require the render thread");
        }
    }

    VkDevice device() {
        return Vulkan.getVkDevice();
    }

    /**
     * Queried once from the current device and cached until drain clears it.
     */
    RayTracingDeviceProperties properties() {
        if (properties == null) {
            properties = RayTracingDeviceProperties.query(device());
        }
        return properties;
    }

    /**
     * Ownership is checked before state, so a foreign buffer reports OWNER_MISMATCH rather than a
     * state error; the buffer must also come from the current resource-manager instance, be ACTIVE
     * with no pending operations, allow AS build input and be backed by a Buffer, so that address
     * can resolve it.
     */
    ManagedGpuBufferImpl geometryBuffer(String owner, ManagedGpuBuffer value) {
        if (!(value instanceof ManagedGpuBufferImpl buffer)
                || buffer.manager() != ManagedGpuResourceManager.instance()
                || !buffer.ownerId().equals(owner)) {
            throw failure(RayTracingFailure.OWNER_MISMATCH, "Geometry buffer belongs to another service or owner");
        }
        requireActive(buffer.state(), buffer.pendingOperations(), "Geometry buffer");
        if (!buffer.usage().contains(GpuBufferUsage.ACCELERATION_STRUCTURE_BUILD_INPUT)
                || !(buffer.backendBuffer() instanceof Buffer)) {
            throw failure(RayTracingFailure.INVALID_GEOMETRY,
                    "Geometry requires managed AS build-input buffers");
        }
        return buffer;
    }

    /**
     * The identity check against this manager rejects structures made by any other
     * RayTracingManager instance; the structure must then be READY and of exactly the requested
     * type.
     */
    ManagedAccelerationStructureImpl structure(String owner,
                                               ManagedAccelerationStructure value,
                                               AccelerationStructureType type) {
        if (!(value instanceof ManagedAccelerationStructureImpl as)
                || as.manager != this || !as.owner.equals(owner)) {
            throw failure(RayTracingFailure.OWNER_MISMATCH,
                    "Acceleration structure belongs to another service or owner");
        }
        requireReady(as.state(), "Acceleration structure");
        if (as.type() != type) {
            throw failure(RayTracingFailure.INVALID_RESOURCE, "Incorrect acceleration structure type");
        }
        return as;
    }

    /**
     * Same ownership and activity rules as geometryBuffer; the image must be RGBA8_UNORM with
     * STORAGE usage to serve as a trace target.
     */
    private ManagedGpuImageImpl output(String owner, ManagedGpuImage value) {
        if (!(value instanceof ManagedGpuImageImpl image)
                || image.manager() != ManagedGpuResourceManager.instance()
                || !image.ownerId().equals(owner)) {
            throw failure(RayTracingFailure.OWNER_MISMATCH, "Output image belongs to another service or owner");
        }
        requireActive(image.state(), image.pendingOperations(), "Output image");
        if (image.format() != GpuImageFormat.RGBA8_UNORM
                || !image.usage().contains(GpuImageUsage.STORAGE)) {
            throw failure(RayTracingFailure.INVALID_RESOURCE,
                    "Output requires RGBA8_UNORM STORAGE image usage");
        }
        return image;
    }

    /**
     * Validates in order: the pipeline's ownership and readiness, the top-level structure, every
     * structure it depends on, then the output image, so the first failing input decides the
     * reported category.
     */
    RayTracingPassRegistration register(String owner,
                                        ManagedRayTracingPipeline value,
                                        ManagedAccelerationStructure topLevel,
                                        ManagedGpuImage image) {
        if (!(value instanceof ManagedRayTracingPipelineImpl pipeline)
                || pipeline.manager != this || !pipeline.owner.equals(owner)) {
            throw failure(RayTracingFailure.OWNER_MISMATCH, "Pipeline belongs to another service or owner");
        }
        requireReady(pipeline.state(), "Pipeline");
        ManagedAccelerationStructureImpl as = structure(owner, topLevel,
                AccelerationStructureType.TOP_LEVEL);
        // A READY top-level structure is not enough on its own; any dependency that is closing or
        // not yet built rejects the registration.
        for (ManagedAccelerationStructureImpl dependency : as.dependencies) {
            requireReady(dependency.state(), "Instance BLAS");
        }
        ManagedGpuImageImpl output = output(owner, image);
        // Only one ready pass may write a given output image
        for (RayTracingPassRegistrationImpl pass : passes) {
            // Only a READY pass blocks, so a disabled or closed pass does not stop a new producer
            // for the same image.
            if (pass.output == output && pass.state() == RayTracingResourceState.READY) {
                throw failure(RayTracingFailure.INVALID_RESOURCE,
                        "Output already has an active ray tracing producer");
            }
        }
        return RayTracingPassRegistrationImpl.create(this, owner, pipeline, as, output);
    }

    /**
     * The flag is cleared before any early return, so a stale value from an earlier frame can
     * never trigger a rebind; the method returns silently when there are no passes, after
     * shutdown, or when the renderer is not recording, is recreating the swap chain, or has no
     * level or player.
     */
    public static void executeWorldWork() {
        INSTANCE.worldRenderPassEnded = false;
        if (INSTANCE.passes.isEmpty() || INSTANCE.stopped) {
            return;
        }
        requireRenderThread();
        Renderer renderer = Renderer.getInstance();
        if (renderer == null || Renderer.skipRendering || !Renderer.isRecording()
                || Renderer.getCommandBuffer() == null || renderer.isRecreatingSwapChain()
                || Minecraft.getInstance().level == null || Minecraft.getInstance().player == null) {
            return;
        }
        // Iterates over a copy because a pass may be disabled or removed while executing; the flag
        // is ORed, so one pass that ends the render pass is enough to request a rebind.
        for (RayTracingPassRegistrationImpl pass : new ArrayList<>(INSTANCE.passes)) {
            INSTANCE.worldRenderPassEnded |= pass.execute(renderer.getFrameSerial());
        }
    }

    /**
     * The rebind happens only when recording is active, no render pass is bound and a main pass
     * exists; the finally block clears the flag even if rebinding throws, so a failure is not
     * retried every call.
     */
    public static void restoreWorldRenderPassIfNeeded() {
        if (!INSTANCE.worldRenderPassEnded) {
            return;
        }
        try {
            Renderer renderer = Renderer.getInstance();
            if (renderer != null && Renderer.isRecording()
                    && renderer.getBoundRenderPass() == null
                    && renderer.getMainPass() != null) {
                renderer.getMainPass().rebindMainTarget();
            }
        } finally {
            INSTANCE.worldRenderPassEnded = false;
        }
    }

    /**
     * Matches by object identity against each pass's output and disables, rather than closes, the
     * passes that write this image; the early return skips the copy when nothing is registered.
     */
    public static void beforeImageClose(ManagedGpuImage image) {
        if (INSTANCE.passes.isEmpty()) {
            return;
        }
        for (RayTracingPassRegistrationImpl pass : new ArrayList<>(INSTANCE.passes)) {
            if (pass.output == image) {
                pass.disable("Ray tracing output image was closed");
            }
        }
    }

    /**
     * Disables passes whose top-level structure is the closing one, and also passes whose top
     * level depends on it, so closing a bottom-level structure stops every scene that uses it.
     */
    void disableDependents(ManagedAccelerationStructureImpl as) {
        for (RayTracingPassRegistrationImpl pass : new ArrayList<>(passes)) {
            if (pass.topLevel == as || pass.topLevel.dependencies.contains(as)) {
                pass.disable("Ray tracing acceleration structure was closed");
            }
        }
    }

    /**
     * Disables every pass that traces with the closing pipeline, iterating over a copy because
     * disabling may alter the set.
     */
    void disableDependents(ManagedRayTracingPipelineImpl pipeline) {
        for (RayTracingPassRegistrationImpl pass : new ArrayList<>(passes)) {
            if (pass.pipeline == pipeline) {
                pass.disable("Ray tracing pipeline was closed");
            }
        }
    }

    // Deferred to the next frame op unless a drain is already running
    void retire(Runnable action) {
        // Runs inline during drain, since the device is already idle there and frame ops may not
        // run before teardown finishes.
        if (draining) {
            action.run();
            return;
        }
        retirements.add(action);
        // The frame op runs the action only if it is still pending; if drain has already removed
        // and run it, remove returns false and the action is not repeated.
        MemoryManager.getInstance().addFrameOp(() -> {
            if (retirements.remove(action)) {
                action.run();
            }
        });
    }

    /**
     * Tears down all resources but leaves stopped false, so the service can be used again once
     * memory is rebuilt.
     */
    public static void invalidateForMemoryManagerReset() {
        INSTANCE.drain(false);
    }

    /**
     * Same teardown as a reset, but it also marks the service stopped for good.
     */
    public static void shutdown() {
        INSTANCE.drain(true);
    }

    /**
     * The empty fast path clears the cached properties and applies the shutdown flag without
     * needing the render thread or a device, so shutdown works even before the renderer started.
     */
    private void drain(boolean shutdown) {
        if (structures.isEmpty() && pipelines.isEmpty() && passes.isEmpty() && retirements.isEmpty()) {
            properties = null;
            stopped |= shutdown;
            return;
        }
        requireRenderThread();
        // Teardown must not happen while a frame is being recorded, because recorded commands may
        // still reference these resources.
        if (Renderer.isRecording()) {
            throw failure(RayTracingFailure.RESOURCE_NOT_READY,
                    "End or discard renderer command recording before ray tracing teardown");
        }
        // Waiting for device idle and then the tracked fences ensures no submitted work still uses
        // a resource when closing begins.
        checked(VK10.vkDeviceWaitIdle(device()), RayTracingFailure.SHUTDOWN,
                "Wait for ray tracing teardown");
        Synchronization.INSTANCE.waitFences();
        // From here on, retire calls made by close run their actions immediately.
        draining = true;
        try {
            for (RayTracingPassRegistrationImpl pass : new ArrayList<>(passes)) {
                pass.close();
            }
            // Top-level structures go first since they reference bottom-level ones
            for (ManagedAccelerationStructureImpl as : new ArrayList<>(structures)) {
                if (as.type() == AccelerationStructureType.TOP_LEVEL) {
                    as.close();
                }
            }
            for (ManagedAccelerationStructureImpl as : new ArrayList<>(structures)) {
                as.close();
            }
            for (ManagedRayTracingPipelineImpl pipeline : new ArrayList<>(pipelines)) {
                pipeline.close();
            }
            // Takes one action at a time instead of iterating, so the set is never iterated while
            // an action runs; the loop ends only when nothing remains pending.
            while (!retirements.isEmpty()) {
                Runnable action = retirements.iterator().next();
                retirements.remove(action);
                action.run();
            }
            properties = null;
            stopped |= shutdown;
        } finally {
            draining = false;
        }
    }

    /**
     * CLOSED and CLOSING map to RESOURCE_CLOSED and every other non-READY state to
     * RESOURCE_NOT_READY; the message names the actual state.
     */
    static void requireReady(RayTracingResourceState state, String name) {
        if (state != RayTracingResourceState.READY) {
            throw failure(state == RayTracingResourceState.CLOSED
                            || state == RayTracingResourceState.CLOSING
                            ? RayTracingFailure.RESOURCE_CLOSED
                            : RayTracingFailure.RESOURCE_NOT_READY,
                    name + " is " + state);
        }
    }

    /**
     * An ACTIVE resource with pending operations still fails, with RESOURCE_NOT_READY; for
     * example, state ACTIVE with pending 2 is rejected.
     */
    static void requireActive(GpuResourceState state, int pending, String name) {
        if (state != GpuResourceState.ACTIVE || pending != 0) {
            throw failure(state == GpuResourceState.CLOSING || state == GpuResourceState.CLOSED
                            ? RayTracingFailure.RESOURCE_CLOSED
                            : RayTracingFailure.RESOURCE_NOT_READY,
                    name + " must be ACTIVE with no pending operations");
        }
    }

    static RayTracingException failure(RayTracingFailure category, String message) {
        return new RayTracingException(category, message);
    }

    /**
     * An existing RayTracingException passes through unchanged, keeping its original category; any
     * other cause is logged with its stack trace and replaced by a short message that points to
     * the log.
     */
    static RayTracingException failure(RayTracingFailure category, String operation, RuntimeException cause) {
        if (cause instanceof RayTracingException typed) {
            return typed;
        }
        Initializer.LOGGER.error("[RT_FAILURE] {}", operation, cause);
        return failure(category, operation + " failed; see the core diagnostic log");
    }

    /**
     * Turns the exception thrown by Vulkan.checkResult into a categorized RayTracingException
     * through the wrapping failure above.
     */
    static void checked(int result, RayTracingFailure category, String operation) {
        try {
            Vulkan.checkResult(result, operation);
        } catch (RuntimeException cause) {
            throw failure(category, operation, cause);
        }
    }

    /**
     * A no-op unless the calnotix.rt.diagnostics system property is "true" and the NV checkpoint
     * command is loaded; the marker number is passed as the checkpoint pointer value.
     */
    static void checkpoint(VkCommandBuffer command, long marker) {
        if (!Boolean.getBoolean("calnotix.rt.diagnostics")) {
            return;
        }
        if (Vulkan.getVkDevice() != null && Vulkan.getVkDevice().getCapabilities().vkCmdSetCheckpointNV != 0L) {
            NVDeviceDiagnosticCheckpoints.vkCmdSetCheckpointNV(command, marker);
        }
    }

    /**
     * Uses the Vulkan two-call pattern, first reading the count with a null array and then filling
     * a stack array of that size, and logs each checkpoint's stage and label; any runtime failure
     * is only logged, so the diagnostics cannot replace the caller's own error.
     */
    public static void recordDeviceLost(String location) {
        if (!Boolean.getBoolean("calnotix.rt.diagnostics")) {
            return;
        }
        if (Vulkan.getVkDevice() == null
                || Vulkan.getVkDevice().getCapabilities().vkGetQueueCheckpointDataNV == 0L) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.ints(0);
            GraphicsQueue queue = DeviceManager.getGraphicsQueue();
            if (queue == null) {
                return;
            }
            NVDeviceDiagnosticCheckpoints.vkGetQueueCheckpointDataNV(queue.vkQueue(), count, null);
            if (count.get(0) == 0) {
                Initializer.LOGGER.error("[RT_DEVICE_LOST] location={} checkpoints=NONE", location);
                return;
            }
            VkCheckpointDataNV.Buffer data = VkCheckpointDataNV.calloc(count.get(0), stack);
            NVDeviceDiagnosticCheckpoints.vkGetQueueCheckpointDataNV(queue.vkQueue(), count, data);
            for (int i = 0; i < data.capacity(); i++) {
                Initializer.LOGGER.error(
                        "[RT_CHECKPOINT] location={} stage={} marker={}",
                        location,
                        data.get(i).stage(),
                        checkpointName(data.get(i).pCheckpointMarker()));
            }
        } catch (RuntimeException diagnosticFailure) {
            Initializer.LOGGER.error("[RT_DEVICE_LOST] checkpoint query failed at {}",
                    location, diagnosticFailure);
        }
    }

    /**
     * Unrecognized markers, including ones not written by checkpoint, are logged as UNKNOWN.
     */
    private static String checkpointName(long marker) {
        if (marker == CHECKPOINT_RT_FRAME_BEGIN) return "RT_FRAME_BEGIN";
        if (marker == CHECKPOINT_BEFORE_IMAGE_BARRIER) return "BEFORE_IMAGE_BARRIER";
        if (marker == CHECKPOINT_AFTER_IMAGE_BARRIER) return "AFTER_IMAGE_BARRIER";
        if (marker == CHECKPOINT_BEFORE_RT_BIND) return "BEFORE_RT_BIND";
        if (marker == CHECKPOINT_AFTER_RT_BIND) return "AFTER_RT_BIND";
        if (marker == CHECKPOINT_BEFORE_TRACE) return "BEFORE_TRACE";
        if (marker == CHECKPOINT_AFTER_TRACE) return "AFTER_TRACE";
        if (marker == CHECKPOINT_BEFORE_COMPOSITOR) return "BEFORE_COMPOSITOR";
        if (marker == CHECKPOINT_AFTER_COMPOSITOR) return "AFTER_COMPOSITOR";
        return "UNKNOWN";
    }

    /**
     * Prefers the core Vulkan 1.2 entry point when it is loaded and otherwise uses the KHR
     * extension; a zero address is treated as a failure, since acceleration structure builds need
     * a real address.
     */
    long address(Buffer buffer, MemoryStack stack) {
        VkBufferDeviceAddressInfo info = VkBufferDeviceAddressInfo.calloc(stack)
                .sType$Default().buffer(buffer.getId());
        long address = device().getCapabilities().vkGetBufferDeviceAddress != 0L
                ? VK12.vkGetBufferDeviceAddress(device(), info)
                : KHRBufferDeviceAddress.vkGetBufferDeviceAddressKHR(device(), info);
        if (address == 0L) {
            throw failure(RayTracingFailure.INVALID_RESOURCE,
                    "Internal buffer has no device address");
        }
        return address;
    }

    /**
     * Records and submits a one-shot command buffer from the queue's pool and hands it to
     * Synchronization with its completion callback; with wait set, it blocks until the GPU
     * finishes. The submitted and registered flags record how far it got, so the error path can
     * release the buffer and run completion exactly once.
     */
    void submit(Queue queue,
                Consumer<VkCommandBuffer> record,
                Runnable completion,
                boolean wait,
                RayTracingFailure category) {
        CommandPool.CommandBuffer command = null;
        boolean submitted = false;
        boolean registered = false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            command = queue.getCommandPool().getCommandBuffer(stack);
            // The pooled buffer is reset before begin, so commands left from an earlier use are
            // discarded.
            checked(VK10.vkResetCommandBuffer(command.handle, 0), category,
                    "Reset ray tracing command buffer");
            VkCommandBufferBeginInfo begin = VkCommandBufferBeginInfo.calloc(stack)
                    .sType$Default().flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
            checked(VK10.vkBeginCommandBuffer(command.handle, begin), category,
                    "Begin ray tracing commands");
            record.accept(command.handle);
            checked(VK10.vkEndCommandBuffer(command.handle), category,
                    "End ray tracing commands");
            checked(VK10.vkResetFences(device(), command.fence), category,
                    "Reset ray tracing fence");
            VkSubmitInfo submit = VkSubmitInfo.calloc(stack).sType$Default()
                    .pCommandBuffers(stack.pointers(command.handle));
            // Vulkan requires external synchronization of queue access; locking the Queue object
            // serializes this submit with any other code that holds the same lock.
            synchronized (queue) {
                checked(VK10.vkQueueSubmit(queue.vkQueue(), submit, command.fence),
                        category, "Submit ray tracing commands");
            }
            submitted = true;
            Synchronization.INSTANCE.addCommandBuffer(command, false, completion);
            registered = true;
            // Waits on this submission's own fence without a timeout, then lets Synchronization
            // process its tracked fences.
            if (wait) {
                checked(VK10.vkWaitForFences(device(), command.fence, true, -1L),
                        category, "Wait for static geometry snapshot");
                Synchronization.INSTANCE.waitFences();
            }
        } catch (RuntimeException cause) {
            // On device loss, checkpoint data is logged and the error is rethrown without any
            // cleanup, since waiting on a lost device would not help.
            if (isDeviceLost(cause)) {
                recordDeviceLost("ray-tracing-submit");
                throw failure(category, "Ray tracing command submission", cause);
            }
            // Release the command buffer without running completion twice
            if (command != null && !submitted) {
                VK10.vkResetCommandBuffer(command.handle, 0);
                command.reset();
            } else if (submitted) {
                checked(VK10.vkDeviceWaitIdle(device()), category,
                        "Drain failed ray tracing submission");
                if (registered) {
                    Synchronization.INSTANCE.waitFences();
                } else {
                    command.reset();
                    completion.run();
                }
            }
            throw failure(category, "Ray tracing command submission", cause);
        }
    }

    /**
     * Walks the whole cause chain, because the device-lost code may appear only in the message of
     * a wrapped exception.
     */
    private static boolean isDeviceLost(Throwable cause) {
        for (Throwable current = cause; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message != null && message.contains("VK_ERROR_DEVICE_LOST")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits a single global memory barrier with no buffer or image barriers and no dependency
     * flags, ordering all srcAccess writes in srcStage before dstAccess in dstStage.
     */
    static void barrier(VkCommandBuffer command,
                        MemoryStack stack,
                        int srcStage,
                        int srcAccess,
                        int dstStage,
                        int dstAccess) {
        VkMemoryBarrier.Buffer barrier = VkMemoryBarrier.calloc(1, stack)
                .sType$Default()
                .srcAccessMask(srcAccess)
                .dstAccessMask(dstAccess);
        VK10.vkCmdPipelineBarrier(command, srcStage, dstStage, 0, barrier, null, null);
    }

    /**
     * Buffer created directly through VMA with explicit memory property flags; the host variant
     * stays mapped for its whole life and starts zero-filled.
     */
    static final class Storage extends Buffer {
        private final long allocator;
        private final boolean host;
        private boolean mapped;
        private boolean coherent;

        Storage(long size, int usage, boolean host, RayTracingFailure category) {
            super(usage, host ? MemoryTypes.HOST_MEM : MemoryTypes.GPU_MEM);
            this.host = host;
            this.allocator = Vulkan.getAllocator();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The size is raised to at least 16 bytes, so a request of 0 creates a 16-byte
                // buffer and bufferSize records 16, not 0.
                VkBufferCreateInfo info = VkBufferCreateInfo.calloc(stack)
                        .sType$Default()
                        .size(Math.max(16L, size))
                        .usage(usage)
                        .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE);
                // Host storage requires visible and coherent memory; device storage requires
                // device-local memory.
                VmaAllocationCreateInfo allocationInfo = VmaAllocationCreateInfo.calloc(stack)
                        .requiredFlags(host
                                ? VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT
                                | VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT
                                : VK10.VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
                LongBuffer bufferOut = stack.callocLong(1);
                PointerBuffer allocationOut = stack.callocPointer(1);
                RayTracingManager.checked(Vma.vmaCreateBuffer(allocator, info, allocationInfo,
                                bufferOut, allocationOut, null), category,
                        "Allocate internal ray tracing buffer");
                id = bufferOut.get(0);
                allocation = allocationOut.get(0);
                bufferSize = info.size();
                IntBuffer memoryFlags = stack.callocInt(1);
                Vma.vmaGetAllocationMemoryProperties(allocator, allocation, memoryFlags);
                int actualMemoryFlags = memoryFlags.get(0);
                // Host visibility is checked again against the memory that was actually allocated,
                // since mapping below needs it.
                if (host && (actualMemoryFlags & VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT) == 0) {
                    throw RayTracingManager.failure(category,
                            "VMA returned non-host-visible memory for host ray tracing storage");
                }
                // Coherence is taken from the actual memory flags, which decides whether
                // flushHostWrites has to flush.
                coherent = (actualMemoryFlags
                        & VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT) != 0;
                if (Boolean.getBoolean("calnotix.rt.diagnostics")) {
                    Initializer.LOGGER.info(
                            "[RT_STORAGE_MEMORY] host={} flags=0x{} coherent={}",
                            host,
                            Integer.toHexString(actualMemoryFlags),
                            coherent);
                }
                if (host) {
                    PointerBuffer pointer = stack.callocPointer(1);
                    RayTracingManager.checked(Vma.vmaMapMemory(allocator, allocation, pointer), category,
                            "Map internal ray tracing buffer");
                    mapped = true;
                    dataPtr = pointer.get(0);
                    // Clears the whole mapped range, including any padding up to the 16-byte
                    // minimum, so the device never reads leftover data.
                    MemoryUtil.memSet(dataPtr, 0, bufferSize);
                }
            } catch (RuntimeException cause) {
                // Releases whatever was created before the failure; destroy returns at once if no
                // buffer handle was set.
                destroy();
                throw RayTracingManager.failure(category, "Allocate internal ray tracing storage", cause);
            }
        }

        /**
         * Repeat calls are harmless: the handles are cleared, so a second call returns at the
         * first check.
         */
        void destroy() {
            if (id == VK10.VK_NULL_HANDLE) {
                return;
            }
            if (mapped) {
                Vma.vmaUnmapMemory(allocator, allocation);
            }
            Vma.vmaDestroyBuffer(allocator, id, allocation);
            dataPtr = 0L;
            allocation = VK10.VK_NULL_HANDLE;
            id = VK10.VK_NULL_HANDLE;
            mapped = false;
            coherent = false;
        }

        // Non-coherent host memory needs an explicit flush before the device reads it
        void flushHostWrites() {
            // Flushes the whole buffer from offset 0; it does nothing for device-local, coherent
            // or already destroyed storage.
            if (host && mapped && !coherent && id != VK10.VK_NULL_HANDLE) {
                Vma.vmaFlushAllocation(allocator, allocation, 0L, bufferSize);
            }
        }
    }
}
