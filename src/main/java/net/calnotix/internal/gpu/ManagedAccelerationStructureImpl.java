/*
 * Builds Vulkan ray-tracing acceleration structures for an owner and controls when their native
 * objects are destroyed. A bottom-level build copies the caller's vertex and index data through a
 * transfer submit and checks it. It then stores the data as a packed build input. A top-level
 * build writes one native instance record per entry, each pointing at a bottom-level structure's
 * device address. Both paths end in build, which creates the structure, allocates aligned scratch
 * and submits the build. Closing defers destruction through the manager until no build is running
 * and no top-level structure still counts this one as a dependency.
 */
package net.calnotix.internal.gpu;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.calnotix.Initializer;
import net.calnotix.api.raytracing.AccelerationStructureType;
import net.calnotix.api.raytracing.ManagedAccelerationStructure;
import net.calnotix.api.raytracing.RayTracingFailure;
import net.calnotix.api.raytracing.RayTracingInstance;
import net.calnotix.api.raytracing.RayTracingResourceState;
import net.calnotix.api.raytracing.RayTracingTriangleGeometry;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.buffer.Buffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.KHRAccelerationStructure;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkAccelerationStructureBuildGeometryInfoKHR;
import org.lwjgl.vulkan.VkAccelerationStructureBuildRangeInfoKHR;
import org.lwjgl.vulkan.VkAccelerationStructureBuildSizesInfoKHR;
import org.lwjgl.vulkan.VkAccelerationStructureCreateInfoKHR;
import org.lwjgl.vulkan.VkAccelerationStructureDeviceAddressInfoKHR;
import org.lwjgl.vulkan.VkAccelerationStructureGeometryKHR;
import org.lwjgl.vulkan.VkAccelerationStructureInstanceKHR;
import org.lwjgl.vulkan.VkBufferCopy;

final class ManagedAccelerationStructureImpl implements ManagedAccelerationStructure {
    final RayTracingManager manager;
    final String owner;
    /**
     * Bottom-level structures referenced by this top-level one, in first-use order; each one is
     * counted once in that structure's dependents, however many instances share it.
     */
    final Set<ManagedAccelerationStructureImpl> dependencies = new LinkedHashSet<>();
    private final AccelerationStructureType type;
    /**
     * PENDING until buildComplete sets READY, FAILED after abort, CLOSING after close, and CLOSED
     * once the retirement task has run.
     */
    private volatile RayTracingResourceState state = RayTracingResourceState.PENDING;
    /**
     * Empty means no failure; failureDiagnostic maps it to an empty Optional.
     */
    private String diagnostic = "";
    /**
     * storage holds the structure for its whole life, while scratch and input are only needed by
     * the build and are released when it completes.
     */
    private RayTracingManager.Storage storage, scratch, input;
    private long handle, deviceAddress;
    /**
     * Number of distinct top-level structures that list this one in their dependencies; retirement
     * waits for zero.
     */
    private int dependents;
    /**
     * buildInFlight spans submit to completion callback; retirementScheduled keeps retire from
     * being queued twice.
     */
    private boolean buildInFlight, retirementScheduled;

    private ManagedAccelerationStructureImpl(RayTracingManager manager, String owner, AccelerationStructureType type) {
        this.manager = manager;
        this.owner = owner;
        this.type = type;
    }

    static ManagedAccelerationStructureImpl bottomLevel(RayTracingManager manager, String owner,
            RayTracingTriangleGeometry value) {
        if (value == null)
            throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                    "Triangle geometry is required");

        // The manager resolves each caller buffer for this owner, and the geometry is rebuilt
        // around the returned objects so later code uses those.
        ManagedGpuBufferImpl vertices = manager.geometryBuffer(owner, value.vertexBuffer());
        ManagedGpuBufferImpl indices = manager.geometryBuffer(owner, value.indexBuffer());
        RayTracingTriangleGeometry geometry = new RayTracingTriangleGeometry(vertices, value.vertexOffset(),
                value.vertexCount(), value.vertexStride(), indices, value.indexOffset(), value.indexCount());
        // Integer division drops leftover indices, so 10 indices give 3 triangles.
        int primitives = geometry.indexCount() / 3;
        var result = new ManagedAccelerationStructureImpl(manager, owner, AccelerationStructureType.BOTTOM_LEVEL);
        try (var stack = MemoryStack.stackPush()) {
            var properties = manager.properties();
            // Compared as unsigned, so a negative count such as -1 (from indexCount -3) ranks
            // above any limit and is rejected.
            if (Long.compareUnsigned(primitives, properties.maxPrimitiveCount) > 0)
                throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                        "Triangle count exceeds the device limit");

            // The snapshot puts the vertices at byte 0 and the indices right after them.
            result.input = snapshot(manager, geometry,
                    (Buffer) vertices.backendBuffer(), (Buffer) indices.backendBuffer());
            long address = manager.address(result.input, stack);
            // Packed vertices are 12 bytes each, so 100 vertices put the index block at byte 1200.
            long indexOffset = Math.multiplyExact(geometry.vertexCount(), 12L);
            requireAligned(address, 4L, "BLAS vertex build-input address");
            requireAligned(Math.addExact(address, indexOffset), 4L, "BLAS index build-input address");
            requireRange(indexOffset, Math.multiplyExact(geometry.indexCount(), 4L), result.input.getBufferSize(),
                    "BLAS index build-input range");
            if (indexOffset % 4 != 0)
                throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                        "BLAS index offset is not uint32 aligned");

            var nativeGeometry = VkAccelerationStructureGeometryKHR.calloc(1, stack);
            nativeGeometry.get(0).sType$Default().geometryType(KHRAccelerationStructure.VK_GEOMETRY_TYPE_TRIANGLES_KHR)
                    .flags(KHRAccelerationStructure.VK_GEOMETRY_OPAQUE_BIT_KHR);
            var triangles = nativeGeometry.get(0).geometry().triangles();
            // Stride 12 describes the packed snapshot, not the caller's stride; maxVertex clamps
            // to 0 when there are no vertices.
            triangles.sType$Default().vertexFormat(VK10.VK_FORMAT_R32G32B32_SFLOAT).vertexStride(12)
                    .maxVertex(Math.max(0, geometry.vertexCount() - 1))
                    .indexType(VK10.VK_INDEX_TYPE_UINT32);
            triangles.vertexData().deviceAddress(address);
            triangles.indexData().deviceAddress(Math.addExact(address, indexOffset));
            // The logged state is whatever the structure holds once build has submitted its work.
            result.build(nativeGeometry, primitives, stack);
            Initializer.LOGGER.info("[RT_BLAS_BUILD] owner={} triangles={} state={}",
                    owner, primitives, result.state);
        } catch (RuntimeException throwable) {
            // Any runtime failure, including failures raised by the checks above, releases native
            // objects through abort and is rethrown as AS_BUILD_FAILED.
            result.abort();
            throw RayTracingManager.failure(RayTracingFailure.AS_BUILD_FAILED,
                    "Build static triangle BLAS", throwable);
        }
        return result;
    }

    /**
     * Reads the source data back to host memory, checks it, and copies it into a second storage
     * used as build input. The readback is always destroyed, and the new snapshot is destroyed if
     * anything fails.
     */
    private static RayTracingManager.Storage snapshot(RayTracingManager manager,
                                                      RayTracingTriangleGeometry geometry,
                                                      Buffer vertices,
                                                      Buffer indices) {
        long vertexBytes = Math.multiplyExact(geometry.vertexCount(), 12L);
        long indexBytes = Math.multiplyExact(geometry.indexCount(), 4L);
        long total = Math.addExact(vertexBytes, indexBytes);
        var readback = new RayTracingManager.Storage(total, 2, true,
                RayTracingFailure.AS_BUILD_FAILED);
        RayTracingManager.Storage snapshot = null;
        try {
            // With no bytes nothing is submitted and the check loops below do nothing.
            if (total != 0) {
                manager.submit(DeviceManager.getTransferQueue(), commands -> {
                    try (var stack = MemoryStack.stackPush()) {
                        // Make prior transfer writes visible to the copies below
                        RayTracingManager.barrier(commands, stack, 4096, 4096, 4096, 2048);
                        var copy = VkBufferCopy.calloc(1, stack);
                        long stride = geometry.vertexStride();
                        // Strides above 12 copy one 12-byte region per vertex: with stride 32 and
                        // 3 vertices, source offsets vertexOffset, +32 and +64 land at 0, 12 and
                        // 24. Smaller strides take the single contiguous copy below.
                        if (vertexBytes != 0 && stride > 12L) {
                            // Strided vertices are gathered into the packed three-float block
                            var regions = VkBufferCopy.calloc(geometry.vertexCount());
                            try {
                                for (int i = 0; i < geometry.vertexCount(); ++i)
                                    regions.get(i).srcOffset(geometry.vertexOffset() + i * stride)
                                            .dstOffset(i * 12L).size(12L);
                                VK10.vkCmdCopyBuffer(commands, vertices.getId(), readback.getId(), regions);
                            } finally {
                                regions.free();
                            }
                        } else if (vertexBytes != 0) {
                            copy.srcOffset(geometry.vertexOffset()).dstOffset(0L).size(vertexBytes);
                            VK10.vkCmdCopyBuffer(commands, vertices.getId(), readback.getId(), copy);
                        }
                        if (indexBytes != 0) {
                            // Indices land directly after the vertex block, which is the layout
                            // bottomLevel's index address assumes.
                            copy.srcOffset(geometry.indexOffset()).dstOffset(vertexBytes).size(indexBytes);
                            VK10.vkCmdCopyBuffer(commands, indices.getId(), readback.getId(), copy);
                        }
                        // Make the copied data visible to host reads
                        RayTracingManager.barrier(commands, stack, 4096, 4096, 16384, 8192);
                    }
                }, () -> {}, true, RayTracingFailure.AS_BUILD_FAILED);
            }

            // The data is read straight from the readback memory after submit returns.
            long pointer = readback.getDataPtr();
            // Every float of the vertex block is checked, so a single NaN or infinity rejects the
            // geometry.
            for (long offset = 0; offset < vertexBytes; offset += Float.BYTES)
                if (!Float.isFinite(MemoryUtil.memGetFloat(pointer + offset)))
                    throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                            "Vertex coordinates must be finite");
            for (int i = 0; i < geometry.indexCount(); ++i) {
                // Read as unsigned, so the word 0xFFFFFFFF becomes 4294967295 rather than -1 and
                // fails the range check.
                long index = Integer.toUnsignedLong(
                        MemoryUtil.memGetInt(pointer + vertexBytes + (long) i * Integer.BYTES));
                if (index >= geometry.vertexCount())
                    throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                            "Triangle index is outside the declared vertex range");
            }
            snapshot = new RayTracingManager.Storage(total, 655360, true,
                    RayTracingFailure.AS_BUILD_FAILED);
            // Host-side copy into the build input, flushed so the device sees the writes.
            MemoryUtil.memCopy(pointer, snapshot.getDataPtr(), total);
            snapshot.flushHostWrites();
            return snapshot;
        } catch (RuntimeException throwable) {
            // On success the snapshot is returned and becomes the caller's input; it is destroyed
            // only on this failure path.
            if (snapshot != null)
                snapshot.destroy();
            throw throwable;
        } finally {
            readback.destroy();
        }
    }

    static ManagedAccelerationStructureImpl topLevel(RayTracingManager manager, String owner,
            List<RayTracingInstance> values) {
        // Null, empty or null-containing lists are rejected before anything is allocated.
        if (values == null || values.isEmpty() || values.stream().anyMatch(value -> value == null))
            throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                    "A nonempty instance list with nonnull entries is required");

        // A fixed copy, so later changes to the caller's list cannot affect the loops below.
        var instances = List.copyOf(values);
        var result = new ManagedAccelerationStructureImpl(manager, owner, AccelerationStructureType.TOP_LEVEL);
        try (var stack = MemoryStack.stackPush()) {
            if (Long.compareUnsigned(instances.size(), manager.properties().maxInstanceCount) > 0)
                throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                        "Instance count exceeds the device limit");
            // Each bottom-level reference goes through the manager with the owner and the expected
            // type before the casts below rely on it.
            for (var instance : instances)
                manager.structure(owner, instance.bottomLevel(),
                        AccelerationStructureType.BOTTOM_LEVEL);

            for (var instance : instances) {
                var blas = (ManagedAccelerationStructureImpl) instance.bottomLevel();
                // Only the first add increments dependents, so a structure used by five instances
                // gains one.
                if (result.dependencies.add(blas))
                    ++blas.dependents;
            }
            long bytes = Math.multiplyExact((long) instances.size(), VkAccelerationStructureInstanceKHR.SIZEOF);
            result.input = new RayTracingManager.Storage(bytes, 655360, true,
                    RayTracingFailure.AS_BUILD_FAILED);
            long pointer = result.input.getDataPtr();
            var nativeInstance = VkAccelerationStructureInstanceKHR.calloc(stack);
            for (int i = 0; i < instances.size(); ++i) {
                var instance = instances.get(i);
                var blas = (ManagedAccelerationStructureImpl) instance.bottomLevel();
                float[] transform = instance.transform();
                // The bottom-level structure's device address, set when its build created it.
                long reference = blas.deviceAddress;
                for (int element = 0; element < 12; ++element)
                    nativeInstance.transform().matrix(element, transform[element]);
                nativeInstance.instanceCustomIndex(instance.customIndex())
                        .mask(instance.mask())
                        .instanceShaderBindingTableRecordOffset(0)
                        .flags(KHRAccelerationStructure.VK_GEOMETRY_INSTANCE_TRIANGLE_FACING_CULL_DISABLE_BIT_KHR)
                        .accelerationStructureReference(reference);
                // Checked once in the stack struct and again after the copy, against the raw byte
                // layout the device reads.
                verifyInstanceBytes(nativeInstance.address(), transform, instance.customIndex(),
                        instance.mask(), KHRAccelerationStructure
                                .VK_GEOMETRY_INSTANCE_TRIANGLE_FACING_CULL_DISABLE_BIT_KHR,
                        reference);
                // Record i starts at i times the struct size; with 64-byte records, record 3
                // starts at byte 192.
                long destination = pointer + (long) i * VkAccelerationStructureInstanceKHR.SIZEOF;
                MemoryUtil.memCopy(nativeInstance.address(), destination,
                        VkAccelerationStructureInstanceKHR.SIZEOF);
                verifyInstanceBytes(destination, transform, instance.customIndex(),
                        instance.mask(), KHRAccelerationStructure
                                .VK_GEOMETRY_INSTANCE_TRIANGLE_FACING_CULL_DISABLE_BIT_KHR,
                        reference);
            }
            result.input.flushHostWrites();
            long aligned = manager.address(result.input, stack);
            // The instance array address must be a multiple of 16.
            requireAligned(aligned, 16L, "TLAS instance build-input address");
            var geometry = VkAccelerationStructureGeometryKHR.calloc(1, stack);
            geometry.get(0).sType$Default().geometryType(
                    KHRAccelerationStructure.VK_GEOMETRY_TYPE_INSTANCES_KHR);
            geometry.get(0).geometry().instances().sType$Default().arrayOfPointers(false).data()
                    .deviceAddress(aligned);
            // For a top-level build the primitive count is the number of instances.
            result.build(geometry, instances.size(), stack);
            Initializer.LOGGER.info("[RT_TLAS_BUILD] owner={} instances={} state={}",
                    owner, instances.size(), result.state);
        } catch (RuntimeException throwable) {
            result.abort();
            throw RayTracingManager.failure(RayTracingFailure.AS_BUILD_FAILED,
                    "Build static TLAS", throwable);
        }
        return result;
    }

    /**
     * Records one build: it queries sizes, creates the structure in new storage, reads its device
     * address, aligns scratch, and submits the build with buildComplete as the completion
     * callback.
     */
    private void build(VkAccelerationStructureGeometryKHR.Buffer geometry, int primitives, MemoryStack stack) {
        int nativeType = type == AccelerationStructureType.BOTTOM_LEVEL
                ? KHRAccelerationStructure.VK_ACCELERATION_STRUCTURE_TYPE_BOTTOM_LEVEL_KHR
                : KHRAccelerationStructure.VK_ACCELERATION_STRUCTURE_TYPE_TOP_LEVEL_KHR;
        var info = VkAccelerationStructureBuildGeometryInfoKHR.calloc(1, stack);
        info.get(0).sType$Default()
                .type(nativeType)
                .flags(KHRAccelerationStructure.VK_BUILD_ACCELERATION_STRUCTURE_PREFER_FAST_TRACE_BIT_KHR)
                .mode(KHRAccelerationStructure.VK_BUILD_ACCELERATION_STRUCTURE_MODE_BUILD_KHR)
                .geometryCount(geometry.remaining()).pGeometries(geometry);

        var sizes = VkAccelerationStructureBuildSizesInfoKHR.calloc(stack).sType$Default();
        KHRAccelerationStructure.vkGetAccelerationStructureBuildSizesKHR(manager.device(),
                KHRAccelerationStructure.VK_ACCELERATION_STRUCTURE_BUILD_TYPE_DEVICE_KHR,
                info.get(0), stack.ints(primitives), sizes);
        // A zero structure size or a negative scratch size is treated as a device failure.
        if (sizes.accelerationStructureSize() <= 0 || sizes.buildScratchSize() < 0)
            throw RayTracingManager.failure(RayTracingFailure.AS_BUILD_FAILED,
                    "Device returned invalid acceleration structure build sizes");

        storage = new RayTracingManager.Storage(sizes.accelerationStructureSize(),
                1179648, false, RayTracingFailure.AS_BUILD_FAILED);
        var create = VkAccelerationStructureCreateInfoKHR.calloc(stack).sType$Default()
                .buffer(storage.getId()).offset(0).size(sizes.accelerationStructureSize()).type(nativeType);
        var out = stack.callocLong(1);
        RayTracingManager.checked(KHRAccelerationStructure.vkCreateAccelerationStructureKHR(manager.device(),
                create, null, out), RayTracingFailure.AS_BUILD_FAILED, "Create acceleration structure");
        handle = out.get(0);
        // Queried right after creation; top-level instance records reference this value.
        deviceAddress = queryDeviceAddress(stack);

        // Over-allocate so the scratch address can be aligned up inside the buffer
        long alignment = manager.properties().scratchAlignment;
        // For a 1000-byte scratch and 256-byte alignment this allocates 1255 bytes, enough for up
        // to 255 bytes of padding. Max(1) keeps the allocation nonzero when no scratch is needed.
        scratch = new RayTracingManager.Storage(
                Math.addExact(Math.max(1L, sizes.buildScratchSize()), alignment - 1L),
                131104, false, RayTracingFailure.AS_BUILD_FAILED);
        info.get(0).dstAccelerationStructure(handle)
                .scratchData().deviceAddress(RayTracingDeviceProperties.align(
                        manager.address(scratch, stack), alignment));
        var range = VkAccelerationStructureBuildRangeInfoKHR.calloc(1, stack).primitiveCount(primitives)
                .primitiveOffset(0).firstVertex(0).transformOffset(0);
        var ranges = stack.pointers(range.address());
        requireRange(0, sizes.accelerationStructureSize(), storage.getBufferSize(), "AS storage");
        // Set and registered before submit so that a close during the build sees the build in
        // flight and waits for buildComplete.
        buildInFlight = true;
        manager.structures.add(this);
        manager.submit(DeviceManager.getGraphicsQueue(), commands -> {
            // Host writes to the build input become visible to the build
            RayTracingManager.barrier(commands, stack, 16384, 16384, 33554432, 32);
            if (type == AccelerationStructureType.TOP_LEVEL)
                // Earlier BLAS builds finish before the TLAS reads them
                RayTracingManager.barrier(commands, stack, 33554432, 4194304, 33554432, 2097152);
            // Rechecks that the aligned scratch address still leaves buildScratchSize bytes inside
            // the scratch buffer.
            long scratchAddress = info.get(0).scratchData().deviceAddress();
            requireAligned(scratchAddress, alignment, "AS scratch address");
            requireRange(scratchAddress - manager.address(scratch, stack), sizes.buildScratchSize(),
                    scratch.getBufferSize(), "AS scratch range");
            KHRAccelerationStructure.vkCmdBuildAccelerationStructuresKHR(commands, info, ranges);
            // The built structure becomes visible to later builds and ray tracing shaders
            RayTracingManager.barrier(commands, stack, 33554432, 4194304, 35651584, 2097152);
        }, this::buildComplete, false, RayTracingFailure.AS_BUILD_FAILED);
    }

    private static void requireAligned(long address, long alignment, String resource) {
        // floorMod gives the remainder: address 0x1004 with alignment 16 leaves 4 and fails; a
        // non-positive alignment always fails.
        if (alignment <= 0 || Math.floorMod(address, alignment) != 0)
            throw RayTracingManager.failure(RayTracingFailure.AS_BUILD_FAILED,
                    resource + " is not aligned to " + alignment + " bytes");
    }

    private static void requireRange(long offset, long length, long capacity, String resource) {
        // Subtracting rather than adding avoids long overflow: offset 1200 with length 400 fits
        // capacity 1600 but not 1599.
        if (offset < 0 || length < 0 || capacity < 0 || offset > capacity || length > capacity - offset)
            throw RayTracingManager.failure(RayTracingFailure.AS_BUILD_FAILED,
                    resource + " exceeds its backing allocation");
    }

    /**
     * Compares raw bits against the Vulkan instance layout: twelve transform floats in bytes 0 to
     * 47, then custom index and mask, then shader binding offset and flags, then the 64-bit
     * reference at byte 56.
     */
    private static void verifyInstanceBytes(long address, float[] transform, int customIndex,
                                            int mask, int flags, long blasAddress) {
        for (int element = 0; element < 12; ++element) {
            int actual = MemoryUtil.memGetInt(address + (long) element * Float.BYTES);
            int expected = Float.floatToRawIntBits(transform[element]);
            if (actual != expected) {
                throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                        "TLAS instance transform bytes do not match the public row-major transform");
            }
        }
        // Low 24 bits hold the custom index and the top 8 the mask, so index 5 with mask 0xFF
        // gives 0xFF000005.
        int expectedCustomAndMask = (customIndex & 0x00FF_FFFF) | ((mask & 0xFF) << 24);
        // The shader binding offset is written as 0, so only the flags in the top byte remain.
        int expectedOffsetAndFlags = (flags & 0xFF) << 24;
        if (MemoryUtil.memGetInt(address + 48) != expectedCustomAndMask
                || MemoryUtil.memGetInt(address + 52) != expectedOffsetAndFlags
                || MemoryUtil.memGetLong(address + 56) != blasAddress) {
            throw RayTracingManager.failure(RayTracingFailure.INVALID_GEOMETRY,
                    "TLAS instance raw layout is not KHR compliant");
        }
    }

    private void buildComplete() {
        buildInFlight = false;
        releaseBuildStorage();
        // Only PENDING moves to READY, so a close issued during the build keeps its CLOSING state.
        if (state == RayTracingResourceState.PENDING)
            state = RayTracingResourceState.READY;
        Initializer.LOGGER.info("[RT_AS_READY] owner={} type={} state={}", owner, type, state);
        // Lets a close that arrived mid-build go ahead now that the build is done.
        retireIfReady();
    }

    private long queryDeviceAddress(MemoryStack stack) {
        var addressInfo = VkAccelerationStructureDeviceAddressInfoKHR.calloc(stack).sType$Default()
                .accelerationStructure(handle);
        long address = KHRAccelerationStructure.vkGetAccelerationStructureDeviceAddressKHR(manager.device(), addressInfo);
        // A zero address is treated as a failed creation.
        if (address == 0)
            throw RayTracingManager.failure(RayTracingFailure.AS_BUILD_FAILED,
                    "Acceleration structure has no device address");
        return address;
    }

    long handle() { return handle; }
    @Override public AccelerationStructureType type() { return type; }
    @Override public RayTracingResourceState state() { return state; }
    @Override public Optional<String> failureDiagnostic() {
        return diagnostic.isEmpty() ? Optional.empty() : Optional.of(diagnostic);
    }

    @Override
    public void close() {
        RayTracingManager.requireRenderThread();
        // Repeated closes do nothing once closing has begun.
        if (state == RayTracingResourceState.CLOSED || state == RayTracingResourceState.CLOSING) return;
        state = RayTracingResourceState.CLOSING;
        manager.disableDependents(this);
        retireIfReady();
    }

    private void retireIfReady() {
        // Retires only when closing, with no build running, no dependents, and nothing already
        // scheduled. A bottom-level structure used by two top-level ones waits until both have
        // destroyed their native objects.
        if (state != RayTracingResourceState.CLOSING || buildInFlight
                || dependents != 0 || retirementScheduled) return;
        retirementScheduled = true;
        // The manager runs this later; it destroys the native objects, marks the structure CLOSED
        // and removes it from the registry.
        manager.retire(() -> {
            destroyNative();
            state = RayTracingResourceState.CLOSED;
            manager.structures.remove(this);
        });
    }

    /**
     * Nulls each field after destroying it, so repeated calls are harmless.
     */
    private void releaseBuildStorage() {
        if (scratch != null) { scratch.destroy(); scratch = null; }
        if (input != null) { input.destroy(); input = null; }
    }

    private void destroyNative() {
        if (handle != 0) {
            KHRAccelerationStructure.vkDestroyAccelerationStructureKHR(manager.device(),
                    handle, null);
            deviceAddress = 0; handle = 0;
        }
        if (storage != null) { storage.destroy(); storage = null; }
        releaseBuildStorage();
        // Gives back the counts taken in topLevel and lets any dependency that is already closing
        // retire.
        for (var dependency : dependencies) { --dependency.dependents; dependency.retireIfReady(); }
        dependencies.clear();
    }

    private void abort() {
        buildInFlight = false; diagnostic = "Acceleration structure creation failed";
        // destroyNative also releases dependency counts, so a failed top-level build does not keep
        // its bottom-level structures alive.
        state = RayTracingResourceState.FAILED; destroyNative(); manager.structures.remove(this);
    }
}
