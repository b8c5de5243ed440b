/*
 * Caches persistent meshes by key identity for one resource generation and one device generation
 * at a time. getOrCreate first discards everything if either generation changed. It returns any
 * non-retired entry as a hit. Otherwise it pulls upload data from a supplier only on a miss,
 * uploads it, stores the new mesh and evicts least recently used meshes down to a fixed byte
 * budget. Clearing and eviction remove entries at once but only schedule their GPU buffers for
 * retirement. Every method except budgetBytes is synchronized on the cache.
 */
package net.calnotix.vulkan.memory.mesh;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class PersistentExternalMeshCache<K>
{
    /**
     * 64 MiB, which is 67,108,864 bytes, compared against the sum of raw byte counts.
     */
    public static final long DEFAULT_BUDGET_BYTES = 64L * 1024L * 1024L;

    private final Map<IdentityKey<K>, PersistentExternalMesh> entries = new HashMap<>();
    /**
     * Starting at MIN_VALUE makes the first getOrCreate with any other generation adopt it
     * (clearing the still-empty map).
     */
    private long resourceGeneration = Long.MIN_VALUE;
    private long deviceGeneration = Long.MIN_VALUE;
    private final MeshCacheCounters counters = new MeshCacheCounters();
    private long reloadClears;
    private long evictions;

    public record UploadData(ByteBuffer packedBytes, int vertexCount) {}

    public synchronized PersistentExternalMesh getOrCreate(K key, long resourceGeneration, long deviceGeneration,
                                                           ByteBuffer packedBytes, int vertexCount)
    {
        // Null bytes make the supplier yield null, so a miss returns null without uploading.
        return this.getOrCreate(key, resourceGeneration, deviceGeneration,
            () -> packedBytes == null ? null : new UploadData(packedBytes, vertexCount));
    }

    public synchronized PersistentExternalMesh getOrCreate(K key, long resourceGeneration, long deviceGeneration,
                                                           Supplier<UploadData> uploadSupplier)
    {
        if(key == null) return null;
        // A change in either generation discards all entries, but unlike
        // clearForResourceGeneration it does not count a reload clear.
        if(this.resourceGeneration != resourceGeneration || this.deviceGeneration != deviceGeneration)
        {
            this.clearInternal();
            this.resourceGeneration = resourceGeneration;
            this.deviceGeneration = deviceGeneration;
        }

        PersistentExternalMesh existing = this.entries.get(new IdentityKey<>(key));
        // UPLOADING, READY and RETIRING entries count as hits; only RETIRED falls through to a
        // fresh upload that replaces the entry.
        if(existing != null && existing.state() != PersistentExternalMesh.State.RETIRED)
        {
            this.counters.recordHit();
            return existing;
        }

        this.counters.recordMiss();
        // The supplier is called only on a miss, so upload data is never built for hits.
        UploadData uploadData = uploadSupplier == null ? null : uploadSupplier.get();
        if(uploadData == null) return null;

        PersistentExternalMesh created = PersistentExternalMesh.upload(
            key, uploadData.packedBytes(), uploadData.vertexCount(), resourceGeneration, deviceGeneration,
            this::completedUpload
        );
        // Null means GPU upload is unavailable; the miss is already counted but no upload start is
        // counted.
        if(created == null) return null;
        this.counters.recordUploadStarted();
        this.entries.put(new IdentityKey<>(key), created);
        // Passing the new mesh spares it from eviction while other entries remain.
        this.evictToBudget(created);
        return created;
    }

    /**
     * Runs from the upload manager's completion callback, so it takes the cache lock itself.
     */
    private synchronized void completedUpload()
    {
        this.counters.recordUploadCompleted();
    }

    public synchronized void clearForResourceGeneration(long nextGeneration)
    {
        // A repeat of the current generation is a no-op and is not counted.
        if(this.resourceGeneration == nextGeneration) return;
        this.clearInternal();
        this.resourceGeneration = nextGeneration;
        ++this.reloadClears;
    }

    public synchronized void clearForDeviceGeneration(long nextGeneration)
    {
        if(this.deviceGeneration == nextGeneration) return;
        this.clearInternal();
        this.deviceGeneration = nextGeneration;
    }

    public synchronized void clear()
    {
        this.clearInternal();
    }

    private void clearInternal()
    {
        // Each entry is scheduled for retirement before the map forgets it, so the buffers are
        // still freed later.
        for(PersistentExternalMesh entry : this.entries.values()) entry.scheduleRetirement();
        this.entries.clear();
    }

    public synchronized int entryCount()
    {
        return this.entries.size();
    }

    public synchronized long gpuBytes()
    {
        long bytes = 0L;
        // Uploading meshes count too, since their buffers are already allocated.
        for(PersistentExternalMesh entry : this.entries.values()) bytes += entry.memoryBytes();
        return bytes;
    }

    public synchronized long lookups()
    {
        return this.counters.lookups();
    }

    public synchronized long hits()
    {
        return this.counters.hits();
    }

    public synchronized long misses()
    {
        return this.counters.misses();
    }

    public synchronized long uploadsStarted()
    {
        return this.counters.uploadsStarted();
    }

    public synchronized long uploadsCompleted()
    {
        return this.counters.uploadsCompleted();
    }

    public synchronized long reloadClears()
    {
        return this.reloadClears;
    }

    public synchronized long evictions()
    {
        return this.evictions;
    }

    public long budgetBytes()
    {
        return DEFAULT_BUDGET_BYTES;
    }

    /** Retires least recently used entries, sparing the newest unless it is the only one, until within budget. */
    private void evictToBudget(PersistentExternalMesh newest)
    {
        // Example: a 40 MiB entry plus a new 30 MiB one total 70 MiB, so the older entry is
        // retired, leaving 30 MiB. A new mesh larger than 64 MiB, once alone, evicts itself and is
        // returned already RETIRING.
        while(this.gpuBytes() > DEFAULT_BUDGET_BYTES && !this.entries.isEmpty())
        {
            IdentityKey<K> candidateKey = null;
            PersistentExternalMesh candidate = null;
            for(Map.Entry<IdentityKey<K>, PersistentExternalMesh> entry : this.entries.entrySet())
            {
                PersistentExternalMesh mesh = entry.getValue();
                if(mesh == newest && this.entries.size() > 1) continue;
                // The lowest serial wins, so never-used entries (serial 0) go first; ties keep
                // whichever HashMap iteration meets first.
                if(candidate == null || mesh.lastUsedSubmission() < candidate.lastUsedSubmission())
                {
                    candidateKey = entry.getKey();
                    candidate = mesh;
                }
            }
            if(candidateKey == null) break;
            // Removal happens after the scan, outside the entry iteration, so the iterator is
            // never invalidated.
            this.entries.remove(candidateKey);
            candidate.scheduleRetirement();
            ++this.evictions;
        }
    }
}
