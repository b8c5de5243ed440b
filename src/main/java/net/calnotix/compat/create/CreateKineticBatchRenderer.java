/*
 * Queues per-object instance records for kinetic meshes during a frame, grouped by mesh identity.
 * It then writes them into the current frame's slice of one host-memory storage buffer and issues
 * one indexed instanced draw per mesh. The buffer holds one partition per frame in flight, each
 * with room for capacity records of 96 bytes, and growth resizes all partitions together. Each
 * frame runs beginFrame, then enqueue calls, then flush, and every path out of flush empties the
 * queue. Static counters accumulate statistics, and separate methods create, rebuild after device
 * reset, and release the buffer.
 */
package net.calnotix.compat.create;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.calnotix.Initializer;
import net.calnotix.dev.CreateOptimizationPerfProbe;
import net.calnotix.render.PipelineManager;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.StorageBuffer;
import net.calnotix.vulkan.memory.buffer.index.AutoIndexBuffer;
import net.calnotix.vulkan.memory.mesh.PersistentExternalMesh;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.texture.VTextureSelector;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public final class CreateKineticBatchRenderer {
    public static final int INSTANCE_STRIDE = CreateInstanceData.STRIDE;
    public static final int INSTANCE_BINDING = 4;

    /**
     * This is the default per-frame record count. It can be overridden by the system property
     * below, and any value under 1 is clamped to 1.
     */
    private static final int INITIAL_CAPACITY = 1024;
    private static final String INITIAL_CAPACITY_PROPERTY = "calnotix.devCreateBatchInitialCapacity";

    private static StorageBuffer instanceBuffer;
    /**
     * Counts records per frame partition, not in the whole buffer; the buffer holds frames *
     * capacity records.
     */
    private static int capacity;
    private static int frames;
    /**
     * This is System.identityHashCode of the level seen by beginFrame, and flush compares it
     * against the current level.
     */
    private static int activeWorldIdentity;
    private static long worldEpoch;
    private static int queuedInstances;
    /**
     * Identity keys keep two distinct mesh objects in separate draws even if they compare equal;
     * each list keeps enqueue order.
     */
    private static final IdentityHashMap<PersistentExternalMesh, List<CreateInstanceData>> GROUPS =
            new IdentityHashMap<>();
    /**
     * The counters from here on are only ever incremented, so they are totals since class load.
     */
    private static long instancesQueued;
    private static long instancesFlushed;
    private static long batchGroups;
    private static long instancedDraws;
    private static long singleFallbackDraws;
    private static long instanceBufferBytes;
    private static long instanceBufferPeakInstances;
    private static long instanceBufferOverflows;
    private static boolean failureReported;
    /**
     * Holds one flag per frame slot, so the partition layout is logged once per slot after each
     * (re)allocation.
     */
    private static boolean[] partitionDiagnostics = new boolean[0];

    private CreateKineticBatchRenderer() {
    }

    /**
     * The batched pipeline is only worth building when the dynamic-object path and persistent
     * meshes are on. Either the dev system property or the production flag must also enable
     * batching.
     */
    public static boolean shouldCreatePipeline() {
        return CreateDynamicObjectContract.pathEnabled()
                && CreateDynamicObjectContract.persistentMeshEnabled()
                && (Boolean.getBoolean("calnotix.devCreateBatching")
                || CreateDynamicObjectContract.productionOptimizationEnabled());
    }

    /**
     * Idempotent once the buffer exists. It returns false without side effects while memory
     * services aren't ready, so callers can retry. Example: 2 frames at 1024 records gives 2 *
     * 1024 * 96 = 196608 bytes; toIntExact throws if the size passes int range.
     */
    public static boolean initializeResources() {
        if (instanceBuffer != null) {
            return true;
        }
        if (MemoryTypes.HOST_MEM == null || MemoryManager.getInstance() == null) {
            return false;
        }
        frames = Math.max(1, Renderer.getFramesNum());
        capacity = configuredInitialCapacity();
        instanceBuffer = new StorageBuffer(Math.toIntExact(totalBytes(frames, capacity)), MemoryTypes.HOST_MEM);
        partitionDiagnostics = new boolean[frames];
        Initializer.LOGGER.info(
                "CREATE_INSTANCE_BUFFER_READY frames={} capacity={} stride={} bytes={} memoryType=HOST_MEM binding={}",
                frames,
                capacity,
                INSTANCE_STRIDE,
                totalBytes(frames, capacity),
                INSTANCE_BINDING);
        return true;
    }

    public static StorageBuffer instanceBuffer() {
        return instanceBuffer;
    }

    public static int instanceStride() {
        return INSTANCE_STRIDE;
    }

    /**
     * Casting to long before multiplying keeps large partitions from overflowing int. Example:
     * frame 1, capacity 1024, stride 96 gives 98304.
     */
    public static long partitionBaseBytes(int frame, int frameCount, int perFrameCapacity, int stride) {
        if (frame < 0 || frame >= frameCount || frameCount <= 0 || perFrameCapacity <= 0 || stride <= 0) {
            throw new IllegalArgumentException("invalid instance-buffer partition");
        }
        return (long) frame * perFrameCapacity * stride;
    }

    /**
     * Doubles from at least 1 until it reaches requested. Example: requested 1500 with current
     * 1024 gives 2048; requested 5 with current 0 goes 1, 2, 4, 8. If doubling overflows (current
     * 2^30, requested 2^30+1), requested is returned as is.
     */
    public static int nextCapacity(int requested, int current) {
        int result = Math.max(1, current);
        while (result < requested) {
            int next = result << 1;
            if (next <= result) {
                return requested;
            }
            result = next;
        }
        return result;
    }

    public static void beginFrame(int worldIdentity) {
        if (!enabled()) {
            return;
        }
        // A level change bumps worldEpoch, so holders of an older epoch from currentWorldEpoch can
        // tell the world switched.
        if (activeWorldIdentity != worldIdentity) {
            activeWorldIdentity = worldIdentity;
            worldEpoch++;
        }
        // Anything left unflushed from the last frame is dropped here rather than drawn late.
        GROUPS.clear();
        queuedInstances = 0;
    }

    public static long currentWorldEpoch() {
        return worldEpoch;
    }

    public static boolean enqueue(PersistentExternalMesh mesh, CreateInstanceData instance) {
        long start = System.nanoTime();
        // Every false return counts as a single fallback draw and tells the caller to draw this
        // object itself.
        if (!enabled() || mesh == null || !mesh.ready() || instance == null) {
            singleFallbackDraws++;
            CreateOptimizationPerfProbe.enqueue(System.nanoTime() - start);
            return false;
        }
        // Capacity is checked before adding, so queuedInstances never exceeds the partition size
        // that flush relies on.
        if (!ensureCapacity(queuedInstances + 1)) {
            instanceBufferOverflows++;
            singleFallbackDraws++;
            CreateOptimizationPerfProbe.enqueue(System.nanoTime() - start);
            return false;
        }
        GROUPS.computeIfAbsent(mesh, ignored -> new ArrayList<>()).add(instance);
        queuedInstances++;
        instancesQueued++;
        if (queuedInstances > instanceBufferPeakInstances) {
            instanceBufferPeakInstances = queuedInstances;
        }
        CreateOptimizationPerfProbe.enqueue(System.nanoTime() - start);
        return true;
    }

    public static void flush() {
        long flushStart = System.nanoTime();
        // Each early exit discards the queue without drawing, so stale records never carry into
        // the next frame.
        if (!enabled() || queuedInstances == 0) {
            GROUPS.clear();
            queuedInstances = 0;
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Records queued under a different level than the current one are thrown away.
        if (minecraft.level == null || System.identityHashCode(minecraft.level) != activeWorldIdentity) {
            GROUPS.clear();
            queuedInstances = 0;
            return;
        }
        Renderer renderer = Renderer.getInstance();
        if (renderer == null || instanceBuffer == null) {
            GROUPS.clear();
            queuedInstances = 0;
            return;
        }
        int frame = Renderer.getCurrentFrame();
        long baseBytes = partitionBaseBytes(frame, frames, capacity, INSTANCE_STRIDE);
        // The view covers exactly the queued records of this frame's partition, so writeTo's
        // remaining check stops any write past them.
        ByteBuffer mapped = MemoryUtil.memByteBuffer(
                instanceBuffer.getDataPtr() + baseBytes,
                Math.max(1, queuedInstances * INSTANCE_STRIDE)).order(ByteOrder.nativeOrder());
        // This is the partition's start counted in records rather than bytes: baseBytes equals
        // firstInstance * stride.
        int firstInstance = frame * capacity;
        // The bounds check guards against frame slots beyond the array sized at allocation.
        if (frame >= 0 && frame < partitionDiagnostics.length && !partitionDiagnostics[frame]) {
            partitionDiagnostics[frame] = true;
            Initializer.LOGGER.info(
                    "CREATE_INSTANCE_PARTITION frame={} frames={} capacity={} baseBytes={} firstInstance={} instanceCount={} stride={}",
                    frame,
                    frames,
                    capacity,
                    baseBytes,
                    firstInstance,
                    queuedInstances,
                    INSTANCE_STRIDE);
        }
        // Each group takes the next contiguous slots in write order. Example: frame 1, capacity
        // 1024, and a first group of 3 gives first instances 1024 and then 1027 for the next
        // group.
        int writeIndex = 0;
        boolean renderStateSet = false;
        try {
            RenderType.solid().setupRenderState();
            // This is set only after setup succeeds, so the finally block clears only state that
            // was actually applied.
            renderStateSet = true;
            VRenderSystem.applyModelViewMatrix(RenderSystem.getModelViewMatrix());
            VRenderSystem.applyProjectionMatrix(RenderSystem.getProjectionMatrix());
            VRenderSystem.calculateMVP();
            VRenderSystem.setPrimitiveTopologyGL(GL11.GL_TRIANGLES);
            GraphicsPipeline pipeline = PipelineManager.getCreateKineticBatchedPipeline();
            if (pipeline == null) {
                // Returning here still runs the finally block, so the queue is emptied with
                // nothing drawn.
                return;
            }
            renderer.bindGraphicsPipeline(pipeline);
            VRenderSystem.setGuiRenderPass(false);
            VTextureSelector.bindCurrentWorldLightTexture();
            VTextureSelector.bindShaderTextures(pipeline);
            renderer.uploadAndBindUBOs(pipeline);
            for (Map.Entry<PersistentExternalMesh, List<CreateInstanceData>> entry : GROUPS.entrySet()) {
                final PersistentExternalMesh mesh = entry.getKey();
                final List<CreateInstanceData> instances = entry.getValue();
                // A skipped group writes no records, so writeIndex and the mapped position stay in
                // step for later groups.
                if (!mesh.ready() || instances.isEmpty()) {
                    continue;
                }
                final int groupFirstInstance = firstInstance + writeIndex;
                long groupStart = System.nanoTime();
                for (CreateInstanceData instance : instances) {
                    long writeStart = System.nanoTime();
                    instance.writeTo(mapped);
                    CreateOptimizationPerfProbe.instanceWrite(System.nanoTime() - writeStart);
                    writeIndex++;
                }
                CreateOptimizationPerfProbe.batchGroup(System.nanoTime() - groupStart);
                AutoIndexBuffer quads = Renderer.getDrawer().getQuadsIndexBuffer();
                // The shared quad index buffer must cover this mesh's vertex count before its
                // index count is used for the draw.
                quads.checkCapacity(mesh.vertexCount());
                long drawStart = System.nanoTime();
                Renderer.getDrawer().drawIndexedInstanced(
                    mesh.vertexBuffer(),
                    quads.getIndexBuffer(),
                    quads.getIndexCount(mesh.vertexCount()),
                    quads.getIndexBuffer().indexType.value,
                    instances.size(),
                    groupFirstInstance);
                CreateOptimizationPerfProbe.drawSubmit(System.nanoTime() - drawStart);
                mesh.markUsed(renderer.getFrameSerial());
                batchGroups++;
                instancedDraws++;
                instancesFlushed += instances.size();
            }
            // Bytes are added only when every group finished; a throw skips this line.
            instanceBufferBytes += (long) writeIndex * INSTANCE_STRIDE;
        } catch (Throwable currentFailure) {
            reportFailureOnce(
                "Create kinetic batch flush failed; current frame remains on fallback where possible", currentFailure);
            // In production mode a flush failure also trips the optimization circuit breaker,
            // besides logging.
            if (CreateDynamicObjectContract.productionOptimizationEnabled()) {
                CreateKineticOptimizationPolicy.tripCircuitBreaker(
                    "optimized water-wheel batch flush failure", currentFailure);
            }
        } finally {
            if (renderStateSet) {
                try {
                    RenderType.solid().clearRenderState();
                } catch (Throwable currentFailure) {
                    reportFailureOnce("Create kinetic batch render-state cleanup failed", currentFailure);
                }
            }
            // These always run, whether after a normal end, an early return, or a throw.
            GROUPS.clear();
            queuedInstances = 0;
            CreateOptimizationPerfProbe.batchFlush(System.nanoTime() - flushStart);
        }
    }

    /**
     * Only the queue is dropped; the buffer and its capacity stay as they are.
     */
    public static void onResourceReload() {
        GROUPS.clear();
        queuedInstances = 0;
    }

    /**
     * Frees the device memory if an id is held, but keeps the wrapper object.
     * recreateAfterDeviceResources can then detect the zero id and rebuild it.
     */
    public static void onDeviceResourcesRecreated() {
        GROUPS.clear();
        queuedInstances = 0;
        if (instanceBuffer != null) {
            if (instanceBuffer.getId() != 0L) {
                MemoryManager.freeBuffer(instanceBuffer.getId(), instanceBuffer.getAllocation());
            }
            instanceBuffer.invalidateAfterDeviceReset();
        }
    }

    public static void recreateAfterDeviceResources() {
        // This runs only on a wrapper left invalidated with id 0, so it must follow
        // onDeviceResourcesRecreated. Capacity resets to the configured initial value, and any
        // growth from before the reset is lost.
        if (instanceBuffer == null || instanceBuffer.getId() != 0L
                || MemoryManager.getInstance() == null || MemoryTypes.HOST_MEM == null) {
            return;
        }
        frames = Math.max(1, Renderer.getFramesNum());
        capacity = configuredInitialCapacity();
        instanceBuffer.createBuffer(Math.toIntExact(totalBytes(frames, capacity)));
        partitionDiagnostics = new boolean[frames];
    }

    public static void shutdown() {
        GROUPS.clear();
        queuedInstances = 0;
        if (instanceBuffer != null) {
            instanceBuffer.scheduleFree();
            // Clearing the reference makes enabled() false and lets initializeResources allocate
            // afresh.
            instanceBuffer = null;
        }
    }

    public static long instancesQueued() {
        return instancesQueued;
    }

    public static long instancesFlushed() {
        return instancesFlushed;
    }

    public static long batchGroups() {
        return batchGroups;
    }

    public static long instancedDraws() {
        return instancedDraws;
    }

    public static long singleFallbackDraws() {
        return singleFallbackDraws;
    }

    public static long instanceBufferBytes() {
        return instanceBufferBytes;
    }

    public static long instanceBufferPeakInstances() {
        return instanceBufferPeakInstances;
    }

    public static long instanceBufferOverflows() {
        return instanceBufferOverflows;
    }

    /**
     * Batching needs both the buffer and the batched pipeline, so queuing and flushing are off
     * until both exist.
     */
    private static boolean enabled() {
        return instanceBuffer != null && PipelineManager.getCreateKineticBatchedPipeline() != null;
    }

    private static boolean ensureCapacity(int requested) {
        if (requested <= capacity) {
            return true;
        }
        if (instanceBuffer == null) {
            return false;
        }
        int oldCapacity = capacity;
        // Every frame partition grows together because the byte size uses frames * next.
        int next = nextCapacity(requested, capacity);
        long bytes = totalBytes(frames, next);
        long oldBufferId = instanceBuffer.getId();
        try {
            instanceBuffer.growSafely((int) bytes);
            // Capacity is updated only after growth succeeds. On failure the old capacity stays,
            // and enqueue falls back for this object.
            capacity = next;
            Initializer.LOGGER.info(
                "CREATE_INSTANCE_BUFFER_GROW oldCapacity={} newCapacity={} oldBuffer={} newBuffer={} bytes={} binding={} descriptorRefreshExpected=true",
                    oldCapacity,
                    capacity,
                    oldBufferId,
                    instanceBuffer.getId(),
                    bytes,
                    INSTANCE_BINDING);
            return true;
        } catch (Throwable growthFailure) {
            reportFailureOnce(
                    "Create kinetic instance buffer resize failed; overflow uses fallback", growthFailure);
            return false;
        }
    }

    private static long totalBytes(int frameCount, int perFrameCapacity) {
        return (long) frameCount * perFrameCapacity * INSTANCE_STRIDE;
    }

    private static int configuredInitialCapacity() {
        // Integer.getInteger falls back to the default when the property is absent or not a
        // number.
        return Math.max(1, Integer.getInteger(INITIAL_CAPACITY_PROPERTY, INITIAL_CAPACITY));
    }

    /**
     * Only the first failure of any kind is logged, because the flag is never cleared.
     */
    private static void reportFailureOnce(String message, Throwable failure) {
        if (!failureReported) {
            failureReported = true;
            Initializer.LOGGER.warn(message, failure);
        }
    }
}
