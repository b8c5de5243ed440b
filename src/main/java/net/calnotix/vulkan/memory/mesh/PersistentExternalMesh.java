/*
 * Holds one block of external vertex data copied into its own GPU-memory vertex buffer. upload
 * copies the caller's bytes through the shared upload manager, then registers a completion
 * callback that moves the mesh from UPLOADING to READY and runs an optional caller callback. While
 * the mesh is in use, callers report submission serials through markUsed. scheduleRetirement then
 * queues the buffer free against the latest such serial, or on the general GPU retirement queue if
 * the mesh was never used. With no memory manager, the free runs at once.
 */
package net.calnotix.vulkan.memory.mesh;

import java.nio.ByteBuffer;

import net.calnotix.Initializer;
import net.calnotix.dev.CreateOptimizationPerfProbe;
import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.vulkan.memory.MemoryManager;
import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.VertexBuffer;

/** Uploaded external geometry kept in its own GPU vertex buffer until retired. */
public final class PersistentExternalMesh
{
    /**
     * Construction starts at UPLOADING. markReady moves only UPLOADING to READY, and
     * scheduleRetirement moves any non-retired state to RETIRING, then to RETIRED once the free
     * runs.
     */
    public enum State { MISSING, UPLOADING, READY, RETIRING, RETIRED }

    private final Object geometryIdentity;
    private final int vertexCount;
    private final int rawByteCount;
    private final long resourceGeneration;
    private final long deviceGeneration;
    private final VertexBuffer vertexBuffer;
    private final long uploadFence;
    /**
     * Volatile so that a state written inside the completion or free callbacks is visible to
     * readers on other threads.
     */
    private volatile State state;
    /**
     * Zero means no submission has been recorded; scheduleRetirement uses that to pick its queue.
     */
    private long lastUsedSubmission;
    /**
     * Makes scheduleRetirement idempotent, so the buffer is queued for freeing at most once.
     */
    private boolean retirementScheduled;

    private PersistentExternalMesh(Object geometryIdentity, int vertexCount, int rawByteCount, long resourceGeneration,
                                   long deviceGeneration, VertexBuffer vertexBuffer, long uploadFence)
    {
        this.geometryIdentity = geometryIdentity;
        this.vertexCount = vertexCount;
        this.rawByteCount = rawByteCount;
        this.resourceGeneration = resourceGeneration;
        this.deviceGeneration = deviceGeneration;
        this.vertexBuffer = vertexBuffer;
        this.uploadFence = uploadFence;
        this.state = State.UPLOADING;
    }

    public static PersistentExternalMesh upload(Object geometryIdentity, ByteBuffer packedBytes, int vertexCount,
                                                long resourceGeneration, long deviceGeneration)
    {
        return upload(geometryIdentity, packedBytes, vertexCount, resourceGeneration, deviceGeneration, null);
    }

    public static PersistentExternalMesh upload(Object geometryIdentity, ByteBuffer packedBytes, int vertexCount,
                                                long resourceGeneration, long deviceGeneration, Runnable readyCallback)
    {
        // Bad input throws, while a null return only means GPU memory or the upload manager is not
        // set up yet.
        if(geometryIdentity == null || packedBytes == null || vertexCount <= 0 || !packedBytes.hasRemaining())
            throw new IllegalArgumentException("persistent mesh upload requires non-empty geometry");
        if(MemoryTypes.GPU_MEM == null || UploadManager.INSTANCE == null) return null;

        // A duplicate leaves the caller's position and limit untouched; a buffer at position 16
        // with limit 112 gives rawByteCount 96.
        ByteBuffer source = packedBytes.duplicate();
        int rawByteCount = source.remaining();
        VertexBuffer vertexBuffer = new VertexBuffer(rawByteCount, MemoryTypes.GPU_MEM);
        UploadManager uploadManager = UploadManager.INSTANCE;
        long uploadStartNanos = System.nanoTime();
        // The whole range is written from offset 0, and the timing covers only recording the
        // upload, not its completion on the GPU.
        uploadManager.recordUpload(vertexBuffer, 0L, rawByteCount, source);
        CreateOptimizationPerfProbe.meshUpload(System.nanoTime() - uploadStartNanos);
        // Read right after recording; it is kept only for the logs and the uploadFence accessor.
        long uploadFence = uploadManager.pendingFence();
        Initializer.LOGGER.info(
            "CREATE_PERSISTENT_MESH_UPLOAD_START identity={} vertices={} bytes={} bufferId={} allocation={} memoryType={} uploadFence={} resourceGeneration={} deviceGeneration={}",
            System.identityHashCode(geometryIdentity), vertexCount, rawByteCount, vertexBuffer.getId(),
            vertexBuffer.getAllocation(), vertexBuffer.type.getType(), uploadFence, resourceGeneration,
            deviceGeneration
        );
        // The mesh is built before the callback is registered so the lambda can capture it.
        PersistentExternalMesh mesh = new PersistentExternalMesh(
            geometryIdentity, vertexCount, rawByteCount, resourceGeneration, deviceGeneration, vertexBuffer,
            uploadFence
        );
        // If retirement was scheduled before the upload finished, markReady leaves RETIRING or
        // RETIRED in place, but readyCallback still runs.
        uploadManager.addCompletionCallback(() -> {
            mesh.markReady();
            Initializer.LOGGER.info(
                "CREATE_PERSISTENT_MESH_READY identity={} vertices={} bytes={} bufferId={} allocation={} memoryType={} uploadFence={} state={}",
                System.identityHashCode(geometryIdentity), vertexCount, rawByteCount, vertexBuffer.getId(),
                vertexBuffer.getAllocation(), vertexBuffer.type.getType(), uploadFence, mesh.state()
            );
            if(readyCallback != null) readyCallback.run();
        });
        return mesh;
    }

    private void markReady()
    {
        if(this.state == State.UPLOADING) this.state = State.READY;
    }

    public Object geometryIdentity()
    {
        return this.geometryIdentity;
    }

    public int vertexCount()
    {
        return this.vertexCount;
    }

    public int rawByteCount()
    {
        return this.rawByteCount;
    }

    public long resourceGeneration()
    {
        return this.resourceGeneration;
    }

    public long deviceGeneration()
    {
        return this.deviceGeneration;
    }

    public VertexBuffer vertexBuffer()
    {
        return this.vertexBuffer;
    }

    public long uploadFence()
    {
        return this.uploadFence;
    }

    public State state()
    {
        return this.state;
    }

    public boolean ready()
    {
        return this.state == State.READY;
    }

    /**
     * The footprint is the raw uploaded byte count, and the cache sums it against its budget.
     */
    public long memoryBytes()
    {
        return this.rawByteCount;
    }

    public void markUsed(long submissionSerial)
    {
        // Keeps the maximum, so repeated or out-of-order serials never lower it.
        if(submissionSerial > this.lastUsedSubmission) this.lastUsedSubmission = submissionSerial;
    }

    public long lastUsedSubmission()
    {
        return this.lastUsedSubmission;
    }

    public void scheduleRetirement()
    {
        if(this.retirementScheduled || this.state == State.RETIRED) return;
        this.retirementScheduled = true;
        this.state = State.RETIRING;
        // The free ends by setting RETIRED.
        Runnable free = () -> {
            MemoryManager.freeBuffer(this.vertexBuffer.getId(), this.vertexBuffer.getAllocation());
            this.state = State.RETIRED;
        };
        MemoryManager mm = MemoryManager.getInstance();
        // Without a memory manager, the free runs synchronously here and the state is RETIRED on
        // return.
        if(mm == null)
        {
            free.run();
            return;
        }
        // A used mesh is freed on the queue for its last submission serial; a never-used mesh goes
        // on the general retirement queue.
        if(this.lastUsedSubmission > 0L) mm.addSubmissionOp(this.lastUsedSubmission, free);
        else mm.addGpuRetirementOp(free);
    }
}
