/*
 * Draws overlay quads with GPU instancing. Each frame-in-flight slot owns one contiguous range of
 * a shared storage buffer, and each draw repeats the same four quad vertices once per 64-byte
 * instance record. render turns the command list into Prepared entries. It then uploads each
 * distinct batch's payload once into the current slot, after whatever earlier calls placed there
 * in the same frame, and issues one textured, scissored instanced draw per command. When a frame
 * needs more room, the per-slot capacity doubles and the whole buffer is resized for all slots.
 * initialize runs directly or lazily from render, and shutdown and the device-reset pair tear down
 * and rebuild the GPU objects.
 */
package net.calnotix.internal.overlay;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.calnotix.Initializer;
import net.calnotix.api.overlay.OverlayRenderContext;
import net.calnotix.api.overlay.OverlayScissor;
import net.calnotix.internal.gpu.ManagedGpuResourceManager;
import net.calnotix.render.PipelineManager;
import net.calnotix.vulkan.Drawer;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.IndexBuffer;
import net.calnotix.vulkan.memory.buffer.StorageBuffer;
import net.calnotix.vulkan.memory.buffer.VertexBuffer;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.texture.VTextureSelector;
import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Standard Render API-owned renderer for overlay instance draws.
 *
 * <p>Each frame slot owns a region of a shared instance buffer; the per-slot instance capacity
 * doubles when a submitted frame cannot fit.</p>
 *
 * <p>A batch submitted by several commands in the same frame is uploaded once, and every
 * command draws only its requested instance count.</p>
 */
public final class OverlayRenderer {
    /**
     * Single shared renderer; the private constructor means all overlay state lives in this one
     * object.
     */
    public static final OverlayRenderer INSTANCE = new OverlayRenderer();

    private static final int INITIAL_CAPACITY = 2048;
    /**
     * Bytes per instance record; a record's byte offset in the instance buffer is its global
     * instance index times this value.
     */
    private static final int INSTANCE_STRIDE = 64;

    private GraphicsPipeline pipeline;
    private StorageBuffer instanceBuffer;
    private VertexBuffer[] quadBuffers;
    private ByteBuffer quadVertices;
    /**
     * Instances per frame slot, so slot n covers global instance indices n * frameCapacity up to
     * (n + 1) * frameCapacity - 1.
     */
    private int frameCapacity;
    private long growthCount;
    /**
     * The lastX fields and growthCount only feed debugSnapshot and describe the most recent render
     * call.
     */
    private int lastFrameSlot = -1;
    private int lastFirstInstance = -1;
    private int lastUploadedInstances;
    private int lastDrawInstances;
    /**
     * Serial of the frame that placedInstances counts for; -1 forces the first render to start
     * counting from zero.
     */
    private long placedFrameSerial = -1L;
    /**
     * Next free instance index within the current slot, carried across several render calls in the
     * same frame so later calls do not overwrite earlier uploads.
     */
    private int placedInstances;

    private OverlayRenderer() {
    }

    /**
     * Idempotent and guarded: it does nothing once a pipeline exists, or without a renderer or
     * frames in flight. The instance buffer is built before the pipeline that is created around
     * it, and the quad vertices are built before the per-frame buffers that copy them. Any failure
     * logs and calls shutdown, which copes with partly built state through its null checks.
     */
    public synchronized void initialize() {
        if (this.pipeline != null || Renderer.getInstance() == null) {
            return;
        }
        int framesInFlight = Renderer.getFramesNum();
        if (framesInFlight <= 0) {
            return;
        }

        try {
            this.frameCapacity = INITIAL_CAPACITY;
            this.growthCount = 0;
            this.lastFrameSlot = -1;
            this.lastFirstInstance = -1;
            this.lastUploadedInstances = 0;
            this.lastDrawInstances = 0;
            this.instanceBuffer = new StorageBuffer(totalBufferBytes(framesInFlight, this.frameCapacity));
            this.pipeline = PipelineManager.createOverlayPipeline(this.instanceBuffer);
            this.quadVertices = createQuadVertices();
            createQuadBuffers(framesInFlight);
        } catch (Throwable throwable) {
            Initializer.LOGGER.warn("CalnoTix standard overlay pipeline initialization failed", throwable);
            shutdown();
        }
    }

    /**
     * Not synchronized; it reads the state that initialize built and returns silently when there
     * are no commands, initialization fails, or no frame is recording.
     */
    public void render(OverlayRenderContext context,
                       List<OverlayDrawListImpl.Command> commands,
                       OverlayMetricsCollector metrics) {
        if (commands.isEmpty()) {
            return;
        }
        if (!ensureInitialized() || !Renderer.isRecording()) {
            return;
        }

        List<Prepared> preparedCommands = prepare(commands);
        if (preparedCommands.isEmpty()) {
            return;
        }
        try {
            // Counts each batch once, even when several commands share it. For example, commands
            // asking for 10 and 40 instances of a batch whose payload holds 30 both carry an
            // upload count of 30, so 30 is requested, not 60.
            Map<OverlayBatchImpl, Integer> requiredInstances = new IdentityHashMap<>();
            for (Prepared prepared : preparedCommands) {
                requiredInstances.putIfAbsent(prepared.batch(), prepared.requiredUploadCount());
            }
            int requestedInstances;
            requestedInstances = 0;
            for (int count : requiredInstances.values()) {
                requestedInstances += count;
            }
            // Earlier stages of this frame keep their instances at the slot's start; this render
            // continues after them, and a new frame starts again at the slot's start.
            long frameSerial = Renderer.getInstance().getFrameSerial();
            if (frameSerial != this.placedFrameSerial) {
                this.placedFrameSerial = frameSerial;
                this.placedInstances = 0;
            }
            // Must run before any handle is computed, because growing changes frameCapacity and
            // therefore every slot's base index.
            ensureCapacity(this.placedInstances + requestedInstances);

            long start = metrics.enabled() ? System.nanoTime() : 0L;
            Drawer drawer = Renderer.getDrawer();
            int frameSlot = Renderer.getCurrentFrame();
            int nextInstance = this.placedInstances;
            Map<OverlayBatchImpl, Integer> firstInstances = new IdentityHashMap<>();
            Map<OverlayBatchImpl, Integer> uploadedInstances = new IdentityHashMap<>();
            this.lastFrameSlot = frameSlot;
            this.lastFirstInstance = -1;
            this.lastUploadedInstances = 0;
            this.lastDrawInstances = 0;

            // The GUI pipeline state and triangle topology are set before the pipeline bind so
            // each draw below inherits them.
            VRenderSystem.prepareGuiDrawPipelineState();
            // GL_TRIANGLES
            VRenderSystem.setPrimitiveTopologyGL(GL11.GL_TRIANGLES);
            // Saved so the finally block can put back whatever texture unit 0 held before this
            // pass.
            VulkanImage previousFirstTexture = VTextureSelector.getBoundTexture(0);
            try {
                Renderer frameRenderer = Renderer.getInstance();
                frameRenderer.bindGraphicsPipeline(this.pipeline);

                for (Prepared prepared : preparedCommands) {
                    OverlayBatchImpl batch = prepared.batch();
                    Integer firstHandle = firstInstances.get(batch);
                    if (firstHandle == null) {
                        // Global instance index for the batch's first record. With frameSlot 1,
                        // capacity 2048 and 100 instances already placed, it is 2148, giving a
                        // byte offset of 2148 * 64 = 137472.
                        firstHandle = frameSlot * this.frameCapacity + nextInstance;
                        firstInstances.put(batch, firstHandle);
                        if (this.lastFirstInstance < 0) {
                            this.lastFirstInstance = firstHandle;
                        }

                        int instanceCount = prepared.requiredUploadCount();
                        OverlayBatchImpl.Payload payload = prepared.payload();
                        // A missing or short payload leaves the batch with a handle but no entry
                        // in uploadedInstances. Later commands for that batch then see zero
                        // available instances and skip drawing, and nextInstance does not advance.
                        if (payload == null || payload.instanceCount() < instanceCount) {
                            continue;
                        }
                        // multiplyExact throws instead of wrapping to a negative byte offset.
                        int offset = Math.multiplyExact(firstHandle, INSTANCE_STRIDE);
                        int uploadBytes = Math.multiplyExact(instanceCount, INSTANCE_STRIDE);
                        // duplicate gives the copy its own position and limit, so the payload's
                        // buffer cursor is left as it was for any other reader.
                        this.instanceBuffer.copyBuffer(payload.bytes().duplicate(),
                                uploadBytes,
                                offset);
                        uploadedInstances.put(batch, instanceCount);
                        this.lastUploadedInstances += instanceCount;
                        metrics.upload(uploadBytes);
                        nextInstance += instanceCount;
                        this.placedInstances = nextInstance;
                    }

                    // Commands after a batch's first one fall straight through to here and reuse
                    // its handle and upload.
                    int availableInstances = uploadedInstances.getOrDefault(batch, 0);
                    int instanceCount = Math.min(prepared.instanceCount(), availableInstances);
                    if (instanceCount <= 0) {
                        continue;
                    }

                    VulkanImage texture = ManagedGpuResourceManager.resolveOverlayTexture(batch.texture());
                    if (texture == null) {
                        continue;
                    }
                    VTextureSelector.bindTexture(0, texture);
                    // Runs per draw, after this command's texture is bound, rather than once after
                    // the pipeline bind.
                    frameRenderer.uploadAndBindUBOs(this.pipeline);
                    applyScissor(prepared.scissor(), context);

                    IndexBuffer indexBuffer = drawer.getQuadsIndexBuffer().getIndexBuffer();
                    // Six indices from the drawer's shared quad index buffer form two triangles
                    // over the four quad vertices. firstHandle is passed as the first instance,
                    // the same index used to place the records in the instance buffer.
                    drawer.drawIndexedInstanced(this.quadBuffers[frameSlot],
                            indexBuffer,
                            6,
                            indexBuffer.indexType.value,
                            instanceCount,
                            firstHandle);
                    this.lastDrawInstances += instanceCount;
                    metrics.draw(instanceCount);
                }
            } finally {
                // Runs even if a draw throws, so the texture binding and scissor never leak to
                // later renderers.
                VTextureSelector.bindTexture(0, previousFirstTexture);
                VRenderSystem.disableScissor();
                if (metrics.enabled()) {
                    metrics.cpuSubmission(System.nanoTime() - start);
                }
            }
        } finally {
            // Releases payloads even when upload or drawing fails. The identity map ensures a
            // payload shared by several commands is released exactly once, because put returns
            // null only on its first insertion.
            Map<OverlayBatchImpl.Payload, Boolean> releasedPayloads = new IdentityHashMap<>();
            for (Prepared prepared : preparedCommands) {
                if (releasedPayloads.put(prepared.payload(), Boolean.TRUE) == null) {
                    prepared.batch().releasePayload(prepared.payload());
                }
            }
        }
    }

    /**
     * Only marks the GPU buffers invalid; the Java objects and frameCapacity stay, so
     * recreateAfterDeviceResources can rebuild at the same size.
     */
    public synchronized void invalidateForDeviceReset() {
        if (this.instanceBuffer != null) {
            this.instanceBuffer.invalidateAfterDeviceReset();
        }
        if (this.quadBuffers != null) {
            for (VertexBuffer quadBuffer : this.quadBuffers) {
                if (quadBuffer != null) {
                    quadBuffer.invalidateAfterDeviceReset();
                }
            }
        }
    }

    /**
     * Requires a prior successful initialize. The frame count is read again, so the slot layout
     * follows the device's current frames in flight while keeping any capacity growth.
     */
    public synchronized void recreateAfterDeviceResources() {
        if (this.instanceBuffer == null || Renderer.getInstance() == null) {
            return;
        }
        int framesInFlight = Renderer.getFramesNum();
        this.instanceBuffer.createBuffer(totalBufferBytes(framesInFlight, this.frameCapacity));
        createQuadBuffers(framesInFlight);
    }

    /**
     * GPU buffers are freed through scheduleFree rather than at once, and ids of 0 are skipped.
     * The native vertex memory must be freed by hand. Clearing pipeline lets the next render
     * reinitialize lazily.
     */
    public synchronized void shutdown() {
        if (this.quadBuffers != null) {
            for (VertexBuffer quadBuffer : this.quadBuffers) {
                if (quadBuffer != null && quadBuffer.getId() != 0L) {
                    quadBuffer.scheduleFree();
                }
            }
        }
        if (this.instanceBuffer != null && this.instanceBuffer.getId() != 0L) {
            this.instanceBuffer.scheduleFree();
        }
        if (this.pipeline != null) {
            this.pipeline.cleanUp();
        }
        if (this.quadVertices != null) {
            MemoryUtil.memFree(this.quadVertices);
        }
        this.pipeline = null;
        this.instanceBuffer = null;
        this.quadBuffers = null;
        this.quadVertices = null;
        this.frameCapacity = 0;
        this.growthCount = 0;
        this.lastFrameSlot = -1;
        this.lastFirstInstance = -1;
        this.lastUploadedInstances = 0;
        this.lastDrawInstances = 0;
        this.placedFrameSerial = -1L;
        this.placedInstances = 0;
    }

    /**
     * Frames in flight is read live, while the other values come from the most recent render.
     */
    synchronized DebugSnapshot debugSnapshot() {
        return new DebugSnapshot(this.lastFrameSlot, this.frameCapacity, this.growthCount,
                this.lastFirstInstance, this.lastUploadedInstances, this.lastDrawInstances,
                Renderer.getFramesNum());
    }

    record DebugSnapshot(int frameSlot,
                         int frameCapacity,
                         long growthCount,
                         int firstInstance,
                         int uploadedInstances,
                         int drawInstances,
                         int framesInFlight) {
    }

    /**
     * Lazily initializes, then reports success only when all three GPU objects exist.
     */
    private boolean ensureInitialized() {
        if (this.pipeline == null) {
            initialize();
        }
        return this.pipeline != null && this.instanceBuffer != null && this.quadBuffers != null;
    }

    /**
     * Runs in three passes. It acquires one payload per batch and releases those that no command
     * can draw from. It then caps each batch's upload at the largest request or the payload size,
     * whichever is smaller. Finally it builds a Prepared entry for each command with a positive
     * clamped count.
     */
    private List<Prepared> prepare(List<OverlayDrawListImpl.Command> commands) {
        Map<OverlayBatchImpl, Integer> requiredInstances = new IdentityHashMap<>();
        Map<OverlayBatchImpl, OverlayBatchImpl.Payload> payloads = new IdentityHashMap<>();
        for (OverlayDrawListImpl.Command command : commands) {
            // A null payload is not stored by computeIfAbsent, so the command is skipped and a
            // later command for the same batch tries again.
            OverlayBatchImpl.Payload payload = payloads.computeIfAbsent(command.batch(), OverlayBatchImpl::acquirePayload);
            if (payload == null) {
                continue;
            }
            int availableInstances = Math.min(command.instanceCount(), payload.instanceCount());
            // The two-argument remove succeeds only while this exact payload is still mapped, so a
            // payload is never released twice here.
            if (availableInstances <= 0 && payloads.remove(command.batch(), payload)) {
                command.batch().releasePayload(payload);
            }
        }
        for (Map.Entry<OverlayBatchImpl, OverlayBatchImpl.Payload> entry : payloads.entrySet()) {
            int maximumInstances = maximumRequestedInstances(commands, entry.getKey());
            int uploadInstances = Math.min(maximumInstances, entry.getValue().instanceCount());
            if (uploadInstances > 0) {
                requiredInstances.put(entry.getKey(), uploadInstances);
            }
        }

        List<Prepared> prepared = new ArrayList<>();
        for (OverlayDrawListImpl.Command command : commands) {
            int instanceCount = Math.min(command.instanceCount(),
                    requiredInstances.getOrDefault(command.batch(), 0));
            if (instanceCount > 0) {
                prepared.add(new Prepared(command.batch(), instanceCount,
                        requiredInstances.getOrDefault(command.batch(), 0),
                        command.scissor(), payloads.get(command.batch())));
            }
        }
        return prepared;
    }

    /**
     * Returns the largest instance count requested for the batch by any command in this submission.
     * Commands may request shorter prefixes from the same batch.
     */
    static int maximumRequestedInstances(List<OverlayDrawListImpl.Command> commands,
                                         OverlayBatchImpl batch) {
        // Batches are matched by identity, and 0 is returned when no command uses the batch.
        int maximum = 0;
        for (OverlayDrawListImpl.Command command : commands) {
            if (command.batch() == batch) {
                maximum = Math.max(maximum, command.instanceCount());
            }
        }
        return maximum;
    }

    /**
     * Doubles until the request fits. For example, capacity 2048 and 5000 requested gives 4096,
     * then 8192. multiplyExact throws on overflow instead of looping forever on a negative value.
     */
    private void ensureCapacity(int requestedInstances) {
        if (requestedInstances <= this.frameCapacity) {
            return;
        }
        int newCapacity = this.frameCapacity;
        while (newCapacity < requestedInstances) {
            newCapacity = Math.multiplyExact(newCapacity, 2);
        }
        // The buffer is sized for every slot at the new capacity, not just the current one.
        this.instanceBuffer.growSafely(totalBufferBytes(Renderer.getFramesNum(), newCapacity));
        this.frameCapacity = newCapacity;
        ++this.growthCount;
    }

    private void createQuadBuffers(int framesInFlight) {
        // Old buffers are scheduled for freeing when the frame count changed. Each frame then gets
        // its own host-memory buffer holding a copy of the same four vertices.
        if (this.quadBuffers != null && this.quadBuffers.length != framesInFlight) {
            for (VertexBuffer buffer : this.quadBuffers) {
                if (buffer != null && buffer.getId() != 0L) {
                    buffer.scheduleFree();
                }
            }
        }
        int bytes = DefaultVertexFormat.POSITION_COLOR_TEX.getVertexSize() * 4;
        this.quadBuffers = new VertexBuffer[framesInFlight];
        for (int frame = 0; frame < framesInFlight; ++frame) {
            VertexBuffer buffer = new VertexBuffer(bytes, MemoryTypes.HOST_MEM);
            buffer.copyBuffer(this.quadVertices.duplicate(), bytes, 0);
            this.quadBuffers[frame] = buffer;
        }
    }

    /**
     * Builds a unit quad whose texture coordinates equal its positions: corners (0,0), (1,0),
     * (1,1), (0,1). flip sets the limit to the bytes written and rewinds to zero for copying.
     */
    private static ByteBuffer createQuadVertices() {
        ByteBuffer vertices = MemoryUtil.memAlloc(DefaultVertexFormat.POSITION_COLOR_TEX.getVertexSize() * 4)
                .order(ByteOrder.nativeOrder());
        putVertex(vertices, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        putVertex(vertices, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f);
        putVertex(vertices, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f);
        putVertex(vertices, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f);
        return vertices.flip();
    }

    private static void putVertex(ByteBuffer buffer, float x, float y, float u, float v, float w) {
        // Writes three floats, then a packed all-ones colour int, then two floats. The third
        // parameter fills the third position slot, and the layout must match the size
        // POSITION_COLOR_TEX reports.
        buffer.putFloat(x).putFloat(y).putFloat(w).putInt(0xFFFFFFFF).putFloat(u).putFloat(v);
    }

    private static int totalBufferBytes(int framesInFlight, int instanceCapacity) {
        // With three frames in flight and 2048 instances per slot, this gives 3 * 2048 * 64 =
        // 393216 bytes. Overflow throws rather than producing a short buffer.
        return Math.multiplyExact(Math.multiplyExact(framesInFlight, instanceCapacity), INSTANCE_STRIDE);
    }

    private static void applyScissor(OverlayScissor scissor, OverlayRenderContext context) {
        // A null scissor explicitly disables clipping, so a previous command's box cannot carry
        // over to this draw.
        if (scissor == null) {
            VRenderSystem.disableScissor();
            return;
        }
        int x = Math.max(0, scissor.x());
        int y = Math.max(0, scissor.y());
        // The origin is clamped to zero, the size loses the part cut off by that clamp, and it is
        // limited to what remains of the framebuffer. For example, x = 1900 and width 100 on a
        // 1920-wide framebuffer gives width 20. A box entirely outside gives width 0.
        int width = Math.max(0, Math.min(scissor.width() - (x - scissor.x()), context.framebufferWidth() - x));
        int height = Math.max(0, Math.min(scissor.height() - (y - scissor.y()), context.framebufferHeight() - y));
        VRenderSystem.enableScissor();
        VRenderSystem.setScissorBox(x, y, width, height);
    }

    /**
     * instanceCount is this command's clamped draw count. requiredUploadCount is the per-batch
     * upload size shared by all of the batch's commands, and the first command seen for a batch
     * decides the upload.
     */
    private record Prepared(OverlayBatchImpl batch,
                            int instanceCount,
                            int requiredUploadCount,
                            OverlayScissor scissor,
                            OverlayBatchImpl.Payload payload) {
    }
}
