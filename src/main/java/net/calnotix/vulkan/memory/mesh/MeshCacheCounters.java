/*
 * Keeps cache and upload tallies that only ever increase, with every read and write synchronized
 * on the instance so counts taken from several threads stay consistent.
 */
package net.calnotix.vulkan.memory.mesh;

public final class MeshCacheCounters
{
    private long lookups;
    private long hits;
    private long misses;
    private long uploadsStarted;
    private long uploadsCompleted;

    /**
     * Each hit or miss also bumps lookups, so lookups stays equal to hits plus misses.
     */
    public synchronized void recordHit()
    {
        ++this.lookups;
        ++this.hits;
    }

    public synchronized void recordMiss()
    {
        ++this.lookups;
        ++this.misses;
    }

    public synchronized void recordUploadStarted()
    {
        ++this.uploadsStarted;
    }

    public synchronized void recordUploadCompleted()
    {
        ++this.uploadsCompleted;
    }

    public synchronized long lookups()
    {
        return this.lookups;
    }

    public synchronized long hits()
    {
        return this.hits;
    }

    public synchronized long misses()
    {
        return this.misses;
    }

    public synchronized long uploadsStarted()
    {
        return this.uploadsStarted;
    }

    public synchronized long uploadsCompleted()
    {
        return this.uploadsCompleted;
    }
}
