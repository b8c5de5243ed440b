/*
 * Tracks GPU buffers and images allocated on behalf of named owners, from creation through uploads
 * to backend retirement. Creation validates the request, allocates through a backend, registers
 * the resource in a set and adds its size to ownedBytes. Uploads validate bounds, slice the
 * source, count a pending completion and pass the backend a callback. Close marks a resource
 * closing, and retireIfReady releases backend memory only when nothing is pending and the state
 * allows it. Instance operations and completion callbacks synchronize on the manager, and shutdown
 * or a memory-manager reset fails pending work and forces retirement of everything registered.
 */
package net.calnotix.internal.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.calnotix.Initializer;
import net.calnotix.api.device.DeviceCapability;
import net.calnotix.api.device.DeviceCapabilitySnapshot;
import net.calnotix.api.device.DeviceRequirementRegistration;
import net.calnotix.api.device.DeviceRequirementStatus;
import net.calnotix.api.gpu.GpuBufferDescriptor;
import net.calnotix.api.gpu.GpuBufferUsage;
import net.calnotix.api.gpu.GpuCompletion;
import net.calnotix.api.gpu.GpuImageDescriptor;
import net.calnotix.api.gpu.GpuImageFormat;
import net.calnotix.api.gpu.GpuResourceAccess;
import net.calnotix.api.gpu.GpuResourceException;
import net.calnotix.api.gpu.GpuResourceFailure;
import net.calnotix.api.gpu.GpuResourceState;
import net.calnotix.api.gpu.ManagedGpuBuffer;
import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.internal.device.DeviceRequirementRegistry;
import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.texture.VulkanImage;
import org.lwjgl.vulkan.KHRAccelerationStructure;

import static org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_STORAGE_BUFFER_BIT;
import static org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_TRANSFER_DST_BIT;
import static org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT;
import static org.lwjgl.vulkan.VK12.VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT;

/**
 * Bounded lifetime and synchronization manager for addon-owned buffer and image resources.
 *
 * <p>Buffer and image allocations enter through this synchronized manager and
 * owner-scoped access objects. Allocation, upload admission, close, and shutdown
 * must run on the render thread. Upload completion callbacks synchronize on this
 * manager before updating resource state. Source buffers are sliced before backend
 * submission, so later position changes by the caller do not affect the transfer.
 * Pending operations keep a closing resource alive until their completion callbacks
 * run; shutdown and memory-manager resets fail pending operations and force retirement.
 */
public final class ManagedGpuResourceManager {
    /**
     * Production singleton, built with Vulkan-backed buffer and image backends, the RenderSystem
     * render-thread check and the shared requirement registry. Its dependency check is true only
     * while the memory manager, the upload manager and the Vulkan device all exist. isAvailable
     * runs that check on every call, so availability drops again if any of them becomes null.
     */
    private static final ManagedGpuResourceManager INSTANCE = new ManagedGpuResourceManager(
            new VulkanManagedGpuBackend(), RenderSystem::isOnRenderThread, DeviceRequirementRegistry.INSTANCE,
            new VulkanManagedGpuImageBackend(), () -> MemoryManager.getInstance() != null
                    && UploadManager.INSTANCE != null && Vulkan.getVkDevice() != null);

    private final ManagedGpuBackend backend;
    private final ManagedGpuImageBackend imageBackend;
    private final BooleanSupplier renderThread;
    private final DeviceRequirementRegistry requirements;
    private final BooleanSupplier runtimeDependencies;
    /**
     * Buffers stay in this set while closing, failed or shut down, until backend retirement
     * succeeds; retireIfReady is the only place that removes them.
     */
    private final Set<ManagedGpuBufferImpl> buffers = new HashSet<>();
    private final Set<ManagedGpuImageImpl> images = new HashSet<>();

    /**
     * Set by activate and cleared by shutdown; isAvailable also requires shuttingDown to be false
     * and the dependency check to pass.
     */
    private boolean runtimeReady;
    /**
     * Never reset once set: activate becomes a no-op, close marks resources shut down instead of
     * closing them, and uploads fail with SHUTDOWN.
     */
    private boolean shuttingDown;
    /**
     * Byte total across all owners, added after a successful allocation and subtracted after a
     * successful retirement. Example: with ownedBytes at Long.MAX_VALUE - 10, an 11-byte request
     * fails because 11 > 10.
     */
    private long ownedBytes;

    /**
     * With this constructor every image backend call throws UnsupportedOperationException and
     * runtime dependencies are always satisfied. createImage catches that RuntimeException from
     * allocate and reports it as ALLOCATION_FAILED.
     */
    ManagedGpuResourceManager(ManagedGpuBackend backend, BooleanSupplier renderThread,
            DeviceRequirementRegistry requirements) {
        this(backend, new ManagedGpuImageBackend() {
            @Override
            public Object allocate(GpuImageDescriptor descriptor, int usageFlags) {
                throw new UnsupportedOperationException("Image backend is not configured");
            }

            @Override
            public void upload(Object image, ByteBuffer source, Runnable completion) {
                throw new UnsupportedOperationException("Image backend is not configured");
            }

            @Override
            public void uploadRegion(Object image, int mipLevel, int x, int y, int width, int height,
                    ByteBuffer source, Runnable completion) {
                throw new UnsupportedOperationException("Image backend is not configured");
            }

            @Override
            public void retire(Object image) {
                throw new UnsupportedOperationException("Image backend is not configured");
            }
        }, renderThread, requirements, () -> true);
    }

    /**
     * Runtime dependencies are always satisfied here, so isAvailable depends only on activate and
     * shutdown.
     */
    ManagedGpuResourceManager(ManagedGpuBackend backend, ManagedGpuImageBackend imageBackend,
            BooleanSupplier renderThread, DeviceRequirementRegistry requirements) {
        this(backend, imageBackend, renderThread, requirements, () -> true);
    }

    /**
     * Used by the singleton; it only reorders its arguments into the canonical constructor.
     */
    private ManagedGpuResourceManager(ManagedGpuBackend backend, BooleanSupplier renderThread,
            DeviceRequirementRegistry requirements, ManagedGpuImageBackend imageBackend,
            BooleanSupplier runtimeDependencies) {
        this(backend, imageBackend, renderThread, requirements, runtimeDependencies);
    }

    /**
     * Each collaborator is required, and a null one throws NullPointerException naming the
     * parameter.
     */
    private ManagedGpuResourceManager(ManagedGpuBackend backend, ManagedGpuImageBackend imageBackend,
            BooleanSupplier renderThread, DeviceRequirementRegistry requirements, BooleanSupplier runtimeDependencies) {
        this.backend = Objects.requireNonNull(backend, "backend cannot be null");
        this.imageBackend = Objects.requireNonNull(imageBackend, "imageBackend cannot be null");
        this.renderThread = Objects.requireNonNull(renderThread, "renderThread cannot be null");
        this.requirements = Objects.requireNonNull(requirements, "requirements cannot be null");
        this.runtimeDependencies = Objects.requireNonNull(runtimeDependencies, "runtimeDependencies cannot be null");
    }

    /**
     * Each call builds a new access object bound to the trimmed owner id; a null or blank id fails
     * before the object is created.
     */
    public static GpuResourceAccess productionAccess(String ownerId) {
        return INSTANCE.accessFor(ownerId);
    }

    static ManagedGpuResourceManager instance() {
        return INSTANCE;
    }

    GpuResourceAccess access(String ownerId) {
        return accessFor(ownerId);
    }

    public static void activateRuntime() {
        INSTANCE.activate();
    }

    public static void invalidateRuntimeForMemoryManagerReset() {
        INSTANCE.invalidateForMemoryManagerReset();
    }

    public static void shutdownRuntime() {
        INSTANCE.shutdown();
    }

    /**
     * Throws OWNER_MISMATCH unless the image belongs to the singleton and to the trimmed owner id;
     * returns nothing on success. This method does not take the manager's lock.
     */
    public static void validateOverlayTexture(String ownerId, ManagedGpuImage publicImage) {
        INSTANCE.requireOwnedImage(requireOwnerId(ownerId), publicImage);
    }

    /**
     * Returns the backing Vulkan image of an active, content-ready image created by
     * the production manager, or {@code null} otherwise.
     */
    public static VulkanImage resolveOverlayTexture(ManagedGpuImage publicImage) {
        // Closing, failed and shut-down images yield null, as do images whose contentReady flag is
        // false; unlike validateOverlayTexture, ownership is not checked.
        if (!(publicImage instanceof ManagedGpuImageImpl image)
                || image.manager() != INSTANCE
                || image.state() != GpuResourceState.ACTIVE
                || !image.contentReady()) {
            return null;
        }
        return image.vulkanImage();
    }

    private GpuResourceAccess accessFor(String ownerId) {
        return new ManagedGpuResourceAccessImpl(requireOwnerId(ownerId), this);
    }

    /**
     * Marks the runtime as ready; {@link #isAvailable()} also requires the
     * rendering dependencies to be initialized. Activation after shutdown is a
     * permanent no-op.
     */
    public synchronized void activate() {
        if (!shuttingDown)
            runtimeReady = true;
    }

    public synchronized boolean isAvailable() {
        // The dependency supplier is evaluated only when both flags already allow availability.
        return runtimeReady && !shuttingDown && runtimeDependencies.getAsBoolean();
    }

    public synchronized ManagedGpuBuffer create(String ownerId, GpuBufferDescriptor descriptor) {
        // Readiness is checked first, so an unavailable service reports SERVICE_UNAVAILABLE or
        // SHUTDOWN even for a wrong thread or a bad descriptor. Because the descriptor is
        // validated before the owner id, a null owner with a valid descriptor surfaces as
        // NullPointerException.
        ensureRuntimeReady();
        ensureRenderThread();
        validateDescriptor(descriptor);
        ownerId = requireOwnerId(ownerId);

        // Written as a subtraction so the check itself cannot overflow.
        if (descriptor.size() > Long.MAX_VALUE - ownedBytes)
            throw failure(GpuResourceFailure.ALLOCATION_FAILED, "Managed GPU allocation accounting overflow");
        // Flags are computed before allocation, so capability and owner-requirement failures throw
        // without allocating anything.
        int usageFlags = usageFlags(ownerId, descriptor.usage());
        Object backendBuffer;
        try {
            backendBuffer = backend.allocate(descriptor.size(), usageFlags);
        } catch (RuntimeException exception) {
            // The backend error is wrapped with its message, and nothing is registered or counted.
            throw failure(GpuResourceFailure.ALLOCATION_FAILED,
                    "Managed GPU buffer allocation failed: " + safeMessage(exception));
        }
        // Registration and accounting happen only after the backend returned an allocation.
        ManagedGpuBufferImpl buffer = new ManagedGpuBufferImpl(this, ownerId, descriptor, backendBuffer);
        buffers.add(buffer);
        ownedBytes += descriptor.size();
        return buffer;
    }

    public synchronized ManagedGpuImage createImage(String ownerId, GpuImageDescriptor descriptor) {
        ensureRuntimeReady();
        ensureRenderThread();
        validateImageDescriptor(descriptor);
        ownerId = requireOwnerId(ownerId);
        long allocationSize;
        try {
            // validateImageDescriptor already called byteSize, and the overflow is caught again
            // here to report the image-specific diagnostic.
            allocationSize = descriptor.byteSize();
        } catch (ArithmeticException exception) {
            throw failure(GpuResourceFailure.INVALID_DESCRIPTOR,
                    "Managed GPU image byte size overflows the supported accounting range");
        }
        if (allocationSize > Long.MAX_VALUE - ownedBytes)
            throw failure(GpuResourceFailure.ALLOCATION_FAILED, "Managed GPU allocation accounting overflow");
        Object backendImage;
        try {
            // Usage flags always come from the Vulkan image backend's static helper, even when a
            // different image backend is injected.
            backendImage = imageBackend.allocate(descriptor, imageUsageFlags(descriptor));
        } catch (RuntimeException exception) {
            throw failure(GpuResourceFailure.ALLOCATION_FAILED,
                    "Managed GPU image allocation failed: " + safeMessage(exception));
        }
        ManagedGpuImageImpl image = new ManagedGpuImageImpl(this, ownerId, descriptor, backendImage);
        images.add(image);
        ownedBytes += allocationSize;
        return image;
    }

    /**
     * Submits an upload and returns its completion. A failed submission marks the
     * completion as failed and retires the buffer if it is no longer needed.
     */
    public synchronized GpuCompletion upload(String ownerId, ManagedGpuBuffer publicBuffer, ByteBuffer source,
            long destinationOffset) {
        ownerId = requireOwnerId(ownerId);
        // Ownership is checked before readiness, so a foreign buffer reports OWNER_MISMATCH even
        // during shutdown.
        ManagedGpuBufferImpl buffer = requireOwnedBuffer(ownerId, publicBuffer);
        // Shutdown and closed state are checked before general readiness, so a closed buffer
        // reports RESOURCE_CLOSED rather than SERVICE_UNAVAILABLE.
        ensureRuntimeReadyOrResourceClosed(buffer);
        ensureRenderThread();
        // Closing and failed buffers reject new uploads as well as closed ones.
        if (buffer.state() != GpuResourceState.ACTIVE)
            throw failure(GpuResourceFailure.RESOURCE_CLOSED,
                    "Managed GPU buffer is not active: " + buffer.state());
        if (source == null)
            throw failure(GpuResourceFailure.INVALID_SOURCE, "Upload source cannot be null");

        long uploadSize = source.remaining();
        if (uploadSize <= 0L)
            throw failure(GpuResourceFailure.INVALID_SOURCE, "Upload source must contain at least one byte");
        // The subtraction form avoids overflowing offset plus size. Example: with size 256 and 64
        // remaining bytes, offsets 0 through 192 pass and 193 fails; if the source is larger than
        // the buffer, the right side is negative and every offset fails.
        if (destinationOffset < 0L || destinationOffset > buffer.size() - uploadSize)
            throw failure(GpuResourceFailure.OUT_OF_BOUNDS,
                    "Upload range exceeds fixed buffer size " + buffer.size());

        // A slice shares the bytes, but its position is independent of the caller's buffer.
        ByteBuffer sourceSlice = source.slice();
        ManagedGpuCompletion completion = new ManagedGpuCompletion();
        // The pending count is raised before submission, so a close issued while the transfer
        // runs, or a callback fired during backend.upload on this thread (the monitor is
        // reentrant), cannot retire the buffer early.
        buffer.addPending(completion);
        try {
            backend.upload(buffer.backendBuffer(), destinationOffset, sourceSlice,
                    () -> onUploadComplete(buffer, completion));
            return completion;
        } catch (RuntimeException exception) {
            // The completion is marked failed, and retireIfReady releases the buffer only if
            // nothing is pending and its state is now closing or failed.
            buffer.fail(completion, "Managed GPU upload failed: " + safeMessage(exception));
            retireIfReady(buffer);
            throw failure(GpuResourceFailure.UPLOAD_FAILED,
                    "Managed GPU upload failed: " + safeMessage(exception));
        }
    }

    public synchronized void close(String ownerId, ManagedGpuBuffer publicBuffer) {
        ownerId = requireOwnerId(ownerId);
        ManagedGpuBufferImpl buffer = requireOwnedBuffer(ownerId, publicBuffer);
        // Closing an already closed buffer is a no-op.
        if (buffer.state() == GpuResourceState.CLOSED)
            return;
        // During shutdown the buffer is only marked shut down, and no retirement is attempted
        // here.
        if (shuttingDown) {
            buffer.markShutdown("Managed GPU resources have shut down");
            return;
        }
        // With uploads still pending, retireIfReady returns early, and the last completion
        // callback retires the buffer instead.
        buffer.markClosing();
        retireIfReady(buffer);
    }

    public synchronized GpuCompletion upload(String ownerId, ManagedGpuImage publicImage, ByteBuffer source) {
        ownerId = requireOwnerId(ownerId);
        ManagedGpuImageImpl image = requireOwnedImage(ownerId, publicImage);
        ensureRuntimeReadyOrResourceClosed(image);
        ensureRenderThread();
        if (image.state() != GpuResourceState.ACTIVE)
            throw failure(GpuResourceFailure.RESOURCE_CLOSED,
                    "Managed GPU image is not active: " + image.state());
        if (source == null)
            throw failure(GpuResourceFailure.INVALID_SOURCE, "Upload source cannot be null");
        long expectedSize;
        try {
            // RGBA8 uses four bytes per pixel. Example: a 16x16 image needs exactly 1024 bytes, so
            // 1023 or 1025 remaining bytes are rejected; the product is computed in long with
            // overflow checks.
            expectedSize = Math.multiplyExact(Math.multiplyExact((long) image.width(), image.height()), 4L);
        } catch (ArithmeticException exception) {
            throw failure(GpuResourceFailure.INVALID_IMAGE,
                    "Managed GPU image size is not representable");
        }
        if (source.remaining() != expectedSize)
            throw failure(GpuResourceFailure.INVALID_SOURCE,
                    "Whole-image upload requires exactly " + expectedSize + " bytes");

        // As with buffers, the slice starts at the caller's current position and covers the
        // remaining bytes, and the completion is counted before submission.
        ByteBuffer sourceSlice = source.slice();
        ManagedGpuCompletion completion = new ManagedGpuCompletion();
        image.addPending(completion);
        try {
            imageBackend.upload(image.backendImage(), sourceSlice,
                    () -> onUploadComplete(image, completion));
            return completion;
        } catch (RuntimeException exception) {
            // The same failure handling as buffer uploads: fail the completion, try retirement,
            // then rethrow as UPLOAD_FAILED.
            image.fail(completion, "Managed GPU image upload failed: " + safeMessage(exception));
            retireIfReady(image);
            throw failure(GpuResourceFailure.UPLOAD_FAILED,
                    "Managed GPU image upload failed: " + safeMessage(exception));
        }
    }

    public synchronized GpuCompletion uploadRegion(String ownerId, ManagedGpuImage publicImage, int mipLevel,
            int x, int y, int width, int height, ByteBuffer source) {
        ownerId = requireOwnerId(ownerId);
        ManagedGpuImageImpl image = requireOwnedImage(ownerId, publicImage);
        ensureRuntimeReadyOrResourceClosed(image);
        ensureRenderThread();
        if (image.state() != GpuResourceState.ACTIVE)
            throw failure(GpuResourceFailure.RESOURCE_CLOSED,
                    "Managed GPU image is not active: " + image.state());
        // Also performs the null-source check, which runs after the bounds check, so a bad region
        // with a null source reports OUT_OF_BOUNDS.
        validateRegion(image, mipLevel, x, y, width, height, source);
        ByteBuffer sourceSlice = source.slice();
        ManagedGpuCompletion completion = new ManagedGpuCompletion();
        image.addPending(completion);
        try {
            imageBackend.uploadRegion(image.backendImage(), mipLevel, x, y, width, height, sourceSlice,
                    () -> onUploadComplete(image, completion));
            return completion;
        } catch (RuntimeException exception) {
            image.fail(completion, "Managed GPU image region upload failed: " + safeMessage(exception));
            retireIfReady(image);
            throw failure(GpuResourceFailure.UPLOAD_FAILED,
                    "Managed GPU image region upload failed: " + safeMessage(exception));
        }
    }

    /**
     * Follows the same rules as buffer close, with two extra hooks when not shutting down.
     */
    public synchronized void close(String ownerId, ManagedGpuImage publicImage) {
        ownerId = requireOwnerId(ownerId);
        ManagedGpuImageImpl image = requireOwnedImage(ownerId, publicImage);
        if (image.state() == GpuResourceState.CLOSED)
            return;
        if (shuttingDown) {
            image.markShutdown("Managed GPU resources have shut down");
            return;
        }
        // The ray-tracing and compositor hooks run before markClosing, while the image still has
        // its previous state, and they are skipped on the shutdown path.
        RayTracingManager.beforeImageClose(image);
        WorldCompositorManager.INSTANCE.invalidateImage(image);
        image.markClosing();
        retireIfReady(image);
    }

    /**
     * Counts registered resources that are not CLOSED, including closing, failed and shut-down
     * ones; retired resources have left the sets and are not counted. ownerId is matched exactly
     * as given, not trimmed, and a null owner matches nothing.
     */
    public synchronized long ownedResourceCount(String ownerId) {
        long count = 0L;
        for (ManagedGpuBufferImpl buffer : buffers)
            if (buffer.ownerId().equals(ownerId) && buffer.state() != GpuResourceState.CLOSED)
                count++;
        for (ManagedGpuImageImpl image : images)
            if (image.ownerId().equals(ownerId) && image.state() != GpuResourceState.CLOSED)
                count++;
        return count;
    }

    /**
     * addExact throws ArithmeticException rather than wrapping. Image bytes are recomputed from
     * width times height times four.
     */
    public synchronized long ownedAllocatedBytes(String ownerId) {
        long bytes = 0L;
        for (ManagedGpuBufferImpl buffer : buffers)
            if (buffer.ownerId().equals(ownerId) && buffer.state() != GpuResourceState.CLOSED)
                bytes = Math.addExact(bytes, buffer.size());
        for (ManagedGpuImageImpl image : images)
            if (image.ownerId().equals(ownerId) && image.state() != GpuResourceState.CLOSED)
                bytes = Math.addExact(bytes, imageByteSize(image));
        return bytes;
    }

    /**
     * Invalidates all managed resources after a renderer memory-manager reset.
     * Pending operations are failed, resources are marked shut down and retired,
     * and later operations on them are rejected.
     */
    public synchronized void invalidateForMemoryManagerReset() {
        // Leaks are not logged but retirement is forced; shuttingDown is left unchanged, so
        // creation works again once the service is available.
        forceCloseAll("Renderer memory-manager reset invalidated the managed buffer", false, true);
    }

    /**
     * Shuts the managed service down before Vulkan allocator destruction.
     * Remaining registered resources are leaks from addon code; they are logged
     * and retired. Pending operations are failed rather than waited for.
     */
    public synchronized void shutdown() {
        // A repeated shutdown is a no-op. Both flags are set before the force-close pass, so
        // retireIfReady sees shuttingDown during it.
        if (shuttingDown)
            return;
        shuttingDown = true;
        runtimeReady = false;
        forceCloseAll("Managed GPU resource manager shut down before Vulkan allocator destruction", true, true);
    }

    /**
     * Without forced retirement, each resource retires only if retireIfReady's own state checks
     * pass.
     */
    private void forceCloseAll(String diagnostic, boolean logLeaks) {
        forceCloseAll(diagnostic, logLeaks, false);
    }

    /**
     * Loops over copies because retireIfReady removes entries from the live sets. Pending
     * operations are failed before retirement is attempted, because retireIfReady returns early
     * while any operation is still counted as pending.
     */
    private void forceCloseAll(String diagnostic, boolean logLeaks, boolean forceRetire) {
        for (ManagedGpuBufferImpl buffer : new ArrayList<>(buffers)) {
            // A resource counts as leaked only when it is not CLOSED at the time of the pass.
            if (logLeaks && buffer.state() != GpuResourceState.CLOSED)
                Initializer.LOGGER.warn(
                        "Managed GPU resource leaked by addon owner={} size={} usage={} label={}",
                        buffer.ownerId(), buffer.size(), buffer.usage(), buffer.debugLabel());
            buffer.failPending(diagnostic);
            buffer.markShutdown(diagnostic);
            retireIfReady(buffer, forceRetire);
        }
        for (ManagedGpuImageImpl image : new ArrayList<>(images)) {
            if (logLeaks && image.state() != GpuResourceState.CLOSED)
                Initializer.LOGGER.warn(
                        "Managed GPU image leaked by addon owner={} size={}x{} format={} label={}",
                        image.ownerId(), image.width(), image.height(), image.format(), image.debugLabel());
            image.failPending(diagnostic);
            image.markShutdown(diagnostic);
            retireIfReady(image, forceRetire);
        }
    }

    /**
     * Backend callbacks may arrive on any thread, so they take the manager's lock before touching
     * state. If complete reports false the callback stops; otherwise a deferred close can now
     * retire the buffer once its last operation finishes.
     */
    private void onUploadComplete(ManagedGpuBufferImpl buffer, ManagedGpuCompletion completion) {
        synchronized (this) {
            if (!buffer.complete(completion))
                return;
            retireIfReady(buffer);
        }
    }

    private void onUploadComplete(ManagedGpuImageImpl image, ManagedGpuCompletion completion) {
        synchronized (this) {
            if (!image.complete(completion))
                return;
            retireIfReady(image);
        }
    }

    private void retireIfReady(ManagedGpuBufferImpl buffer) {
        retireIfReady(buffer, false);
    }

    private void retireIfReady(ManagedGpuBufferImpl buffer, boolean forced) {
        // The scheduled flag prevents a second backend retire, and any pending operation defers
        // retirement to a later completion callback.
        if (buffer.retirementScheduled() || buffer.pendingOperations() != 0)
            return;
        // Active buffers stay registered. Only closing, failed, forced or
        // shutdown transitions may authorize backend retirement.
        if (!forced && buffer.state() != GpuResourceState.CLOSING && buffer.state() != GpuResourceState.FAILED
                && !shuttingDown)
            return;
        try {
            backend.retire(buffer.backendBuffer());
            // The scheduled flag, set removal and byte subtraction happen only after
            // backend.retire returns, so a throwing retire leaves all three untouched and a later
            // call can try again.
            buffer.markRetirementScheduled();
            buffers.remove(buffer);
            ownedBytes -= buffer.size();
        } catch (RuntimeException exception) {
            // Keep accounting and registry responsibility.
            buffer.failPending("Managed GPU retirement failed: " + safeMessage(exception));
            Initializer.LOGGER.error("Managed GPU buffer retirement failed for owner {}",
                    buffer.ownerId(), exception);
        }
    }

    private void retireIfReady(ManagedGpuImageImpl image) {
        retireIfReady(image, false);
    }

    /**
     * Same rules as buffer retirement; the subtracted size is recomputed from width times height
     * times four.
     */
    private void retireIfReady(ManagedGpuImageImpl image, boolean forced) {
        if (image.retirementScheduled() || image.pendingOperations() != 0)
            return;
        if (!forced && image.state() != GpuResourceState.CLOSING && image.state() != GpuResourceState.FAILED
                && !shuttingDown)
            return;
        try {
            imageBackend.retire(image.backendImage());
            image.markRetirementScheduled();
            images.remove(image);
            ownedBytes -= imageByteSize(image);
        } catch (RuntimeException exception) {
            image.failPending("Managed GPU image retirement failed: " + safeMessage(exception));
            Initializer.LOGGER.error("Managed GPU image retirement failed for owner {}",
                    image.ownerId(), exception);
        }
    }

    private int usageFlags(String ownerId, Set<GpuBufferUsage> usage) {
        // Transfer-destination is always set because uploads write into the buffer. Example: the
        // usage {STORAGE} yields TRANSFER_DST plus STORAGE_BUFFER.
        int flags = VK_BUFFER_USAGE_TRANSFER_DST_BIT;
        if (usage.contains(GpuBufferUsage.STORAGE))
            flags |= VK_BUFFER_USAGE_STORAGE_BUFFER_BIT;
        // Device-address usage requires the capability to be globally enabled and the owner to
        // hold an enabled registration for any one of the four listed capabilities.
        if (usage.contains(GpuBufferUsage.DEVICE_ADDRESS)) {
            requireCapabilityEnabled(DeviceCapability.BUFFER_DEVICE_ADDRESS);
            requireOwnerRequirement(ownerId, "DEVICE_ADDRESS",
                    DeviceCapability.BUFFER_DEVICE_ADDRESS,
                    DeviceCapability.ACCELERATION_STRUCTURE,
                    DeviceCapability.RAY_QUERY,
                    DeviceCapability.RAY_TRACING_PIPELINE);
            flags |= VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT;
        }
        // Build input requires both capabilities to be globally enabled and an owner registration
        // for one of three capabilities. It adds device-address, acceleration-structure
        // build-input and transfer-source bits.
        if (usage.contains(GpuBufferUsage.ACCELERATION_STRUCTURE_BUILD_INPUT)) {
            requireCapabilityEnabled(DeviceCapability.BUFFER_DEVICE_ADDRESS);
            requireCapabilityEnabled(DeviceCapability.ACCELERATION_STRUCTURE);
            requireOwnerRequirement(ownerId, "ACCELERATION_STRUCTURE_BUILD_INPUT",
                    DeviceCapability.ACCELERATION_STRUCTURE,
                    DeviceCapability.RAY_QUERY,
                    DeviceCapability.RAY_TRACING_PIPELINE);
            flags |= VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT |
                    KHRAccelerationStructure.VK_BUFFER_USAGE_ACCELERATION_STRUCTURE_BUILD_INPUT_READ_ONLY_BIT_KHR |
                    VK_BUFFER_USAGE_TRANSFER_SRC_BIT;
        }
        return flags;
    }


    private static int imageUsageFlags(GpuImageDescriptor descriptor) {
        return VulkanManagedGpuImageBackend.usageFlags(descriptor);
    }

    /**
     * Takes a fresh snapshot on each call, and the failure message includes the capability's
     * current state.
     */
    private void requireCapabilityEnabled(DeviceCapability capability) {
        DeviceCapabilitySnapshot snapshot = requirements.snapshot();
        if (!snapshot.isEnabled(capability))
            throw failure(GpuResourceFailure.CAPABILITY_NOT_ENABLED,
                    "Capability " + capability + " is not logically enabled; state is " + snapshot.state(capability));
    }

    /**
     * The first listed capability with an ENABLED registration satisfies the check. Registrations
     * in any other status do not count, and an empty list always throws.
     */
    private void requireOwnerRequirement(String ownerId, String usageName,
                                         DeviceCapability... capabilities) {
        for (DeviceCapability capability : capabilities) {
            Optional<DeviceRequirementRegistration> registration = requirements.find(ownerId, capability);
            if (registration.isPresent() && registration.get().status() == DeviceRequirementStatus.ENABLED)
                return;
        }
        throw failure(GpuResourceFailure.OWNER_REQUIREMENT_MISSING,
                "Owner " + ownerId + " did not declare an enabled Phase 3A requirement for " + usageName);
    }

    /**
     * Foreign implementations, buffers of another manager instance and other owners all map to
     * OWNER_MISMATCH; the owner id is compared exactly, so callers pass it already trimmed.
     */
    private ManagedGpuBufferImpl requireOwnedBuffer(String ownerId, ManagedGpuBuffer publicBuffer) {
        if (!(publicBuffer instanceof ManagedGpuBufferImpl buffer))
            throw failure(GpuResourceFailure.OWNER_MISMATCH,
                    "Buffer was not allocated by CalnoTix's managed GPU resource service");
        if (buffer.manager() != this || !buffer.ownerId().equals(ownerId))
            throw failure(GpuResourceFailure.OWNER_MISMATCH,
                    "Managed GPU buffer belongs to a different addon owner");
        return buffer;
    }

    private ManagedGpuImageImpl requireOwnedImage(String ownerId, ManagedGpuImage publicImage) {
        if (!(publicImage instanceof ManagedGpuImageImpl image))
            throw failure(GpuResourceFailure.OWNER_MISMATCH,
                    "Image was not allocated by CalnoTix's managed GPU resource service");
        if (image.manager() != this || !image.ownerId().equals(ownerId))
            throw failure(GpuResourceFailure.OWNER_MISMATCH,
                    "Managed GPU image belongs to a different addon owner");
        return image;
    }

    /**
     * The failure kind depends on shuttingDown: SHUTDOWN after shutdown, otherwise
     * SERVICE_UNAVAILABLE when the service was never activated or a dependency is missing.
     */
    private void ensureRuntimeReady() {
        if (!isAvailable())
            throw failure(shuttingDown ? GpuResourceFailure.SHUTDOWN :
                            GpuResourceFailure.SERVICE_UNAVAILABLE,
                    shuttingDown ? "Managed GPU resources have shut down" :
                            "Managed GPU resources are unavailable until renderer readiness");
    }

    private void ensureRuntimeReadyOrResourceClosed(ManagedGpuBufferImpl buffer) {
        // Shutdown takes precedence over the resource's closed state when choosing the failure.
        if (shuttingDown || buffer.state() == GpuResourceState.CLOSED) {
            throw failure(shuttingDown ? GpuResourceFailure.SHUTDOWN :
                            GpuResourceFailure.RESOURCE_CLOSED,
                    shuttingDown ? "Managed GPU resources have shut down" :
                            "Managed GPU buffer is closed");
        }
        ensureRuntimeReady();
    }

    private void ensureRuntimeReadyOrResourceClosed(ManagedGpuImageImpl image) {
        if (shuttingDown || image.state() == GpuResourceState.CLOSED) {
            throw failure(shuttingDown ? GpuResourceFailure.SHUTDOWN :
                            GpuResourceFailure.RESOURCE_CLOSED,
                    shuttingDown ? "Managed GPU resources have shut down" :
                            "Managed GPU image is closed");
        }
        ensureRuntimeReady();
    }

    private void ensureRenderThread() {
        if (!renderThread.getAsBoolean())
            throw failure(GpuResourceFailure.WRONG_THREAD,
                    "Managed GPU resource operations must originate on the Minecraft render thread");
    }

    private static void validateDescriptor(GpuBufferDescriptor descriptor) {
        // A null descriptor, a size of zero or less, or an empty usage set are all reported as
        // INVALID_DESCRIPTOR.
        if (descriptor == null || descriptor.size() <= 0L || descriptor.usage().isEmpty())
            throw failure(GpuResourceFailure.INVALID_DESCRIPTOR,
                    "Managed GPU buffer descriptors require size > 0 and at least one semantic usage");
    }

    /**
     * Checks run in order: dimensions and usage, then format, then byte-size overflow.
     */
    private static void validateImageDescriptor(GpuImageDescriptor descriptor) {
        if (descriptor == null || descriptor.width() <= 0 || descriptor.height() <= 0
                || descriptor.usage().isEmpty())
            throw failure(GpuResourceFailure.INVALID_DESCRIPTOR,
                    "Managed GPU image descriptors require positive dimensions and semantic usage");
        if (descriptor.format() != GpuImageFormat.RGBA8_UNORM)
            throw failure(GpuResourceFailure.UNSUPPORTED_FORMAT,
                    "Only RGBA8_UNORM managed images are currently supported");
        try {
            descriptor.byteSize();
        } catch (ArithmeticException exception) {
            throw failure(GpuResourceFailure.INVALID_DESCRIPTOR,
                    "Managed GPU image byte size overflows the supported range");
        }
    }

    private static long imageByteSize(ManagedGpuImageImpl image) {
        // Two int dimensions always fit in a long product, so only the multiplication by four can
        // overflow; for example, Integer.MAX_VALUE squared fits, but four times it does not.
        return Math.multiplyExact(((long) image.width() * image.height()), 4L);
    }

    private static void validateRegion(ManagedGpuImageImpl image, int mipLevel, int x, int y, int width,
            int height, ByteBuffer source) {
        // Only level 0 is accepted, so any other mip level is rejected before bounds are examined.
        if (mipLevel != 0)
            throw failure(GpuResourceFailure.INVALID_IMAGE,
                    "Managed GPU images currently expose only mip level 0");
        // The subtraction form avoids overflow. Example: in a 64x64 image, a 16-wide region fits
        // at x = 48 (48 ≤ 48) but fails at x = 49.
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x > image.width() - width
                || y > image.height() - height)
            throw failure(GpuResourceFailure.OUT_OF_BOUNDS,
                    "Image region " + x + "," + y + " " + width + "x" + height
                            + " exceeds image bounds " + image.width() + "x" + image.height());
        if (source == null)
            throw failure(GpuResourceFailure.INVALID_SOURCE, "Image region source cannot be null");
        long expectedSize;
        try {
            // The region must supply exactly width times height times four bytes.
            expectedSize = Math.multiplyExact(((long) width * height), 4L);
        } catch (ArithmeticException exception) {
            throw failure(GpuResourceFailure.INVALID_SOURCE, "Image region byte size is not representable");
        }
        if (source.remaining() != expectedSize)
            throw failure(GpuResourceFailure.INVALID_SOURCE,
                    "RGBA8 image region upload requires exactly " + expectedSize + " bytes");
    }

    /**
     * Surrounding whitespace is trimmed; null throws NullPointerException and a blank id throws
     * IllegalArgumentException, neither of them a GpuResourceException.
     */
    private static String requireOwnerId(String ownerId) {
        Objects.requireNonNull(ownerId, "ownerId cannot be null");
        ownerId = ownerId.trim();
        if (ownerId.isEmpty())
            throw new IllegalArgumentException("ownerId cannot be blank");
        return ownerId;
    }

    private static GpuResourceException failure(GpuResourceFailure failure, String diagnostic) {
        return new GpuResourceException(failure, diagnostic);
    }

    /**
     * Falls back to the exception's simple class name, so diagnostics never show a null message.
     */
    private static String safeMessage(RuntimeException exception) {
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }

    synchronized ManagedGpuResourceManager manager() {
        return this;
    }
}
