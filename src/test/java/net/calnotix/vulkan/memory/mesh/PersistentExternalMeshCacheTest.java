/*
 * Drives PersistentExternalMeshCache on an initialized Vulkan device through one eviction and one
 * device-generation change. Meshes of 24 MiB are created from one zero-filled buffer, and after
 * each batch UploadManager submits the uploads and Synchronization waits on the fences before
 * results are checked. Calling getOrCreate with null data and zero vertices looks a key up, giving
 * the cached mesh or null. The last check counts all three uploads as completed although two of
 * those meshes were later retired.
 */
package net.calnotix.vulkan.memory.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import net.calnotix.render.chunk.buffer.UploadManager;
import net.calnotix.vulkan.Synchronization;
import net.calnotix.vulkan.Vulkan;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

/** Runs on the real Vulkan device: meshes are uploaded into GPU buffers and freed on eviction. */
class PersistentExternalMeshCacheTest {
    /**
     * Two meshes take 48 MiB and fit the budget; a third does not.
     */
    private static final int MESH_BYTES = 24 * 1024 * 1024;
    /**
     * 24 * 1024 * 1024 / 32 = 786,432, a count that treats each vertex as 32 bytes.
     */
    private static final int VERTICES = MESH_BYTES / 32;

    @BeforeAll
    static void device() {
        Vulkan.initVulkan();
    }

    @AfterAll
    static void close() {
        Vulkan.cleanUp();
    }

    @Test
    void overTheBudgetTheLeastRecentlyUsedMeshIsEvictedAndTheNewestKept() {
        PersistentExternalMeshCache<Object> cache = new PersistentExternalMeshCache<>();
        Object first = new Object();
        Object second = new Object();
        Object third = new Object();
        ByteBuffer bytes = MemoryUtil.memCalloc(MESH_BYTES);
        try {
            PersistentExternalMesh firstMesh = cache.getOrCreate(first, 1L, 1L, bytes, VERTICES);
            PersistentExternalMesh secondMesh = cache.getOrCreate(second, 1L, 1L, bytes, VERTICES);
            UploadManager.INSTANCE.submitUploads();
            Synchronization.INSTANCE.waitFences();
            // Both meshes must be uploaded and hold a GPU buffer before use stamps are given.
            assertTrue(firstMesh.ready() && secondMesh.ready());
            assertNotEquals(0L, firstMesh.vertexBuffer().getId());
            // The second mesh gets the older stamp, so it is the least recently used and is
            // evicted although it was created after the first.
            firstMesh.markUsed(2L);
            secondMesh.markUsed(1L);

            // 3 x 24 MiB is over the 64 MiB budget: the mesh used longest ago goes.
            PersistentExternalMesh thirdMesh = cache.getOrCreate(third, 1L, 1L, bytes, VERTICES);
            assertEquals(1L, cache.evictions());
            assertEquals(2, cache.entryCount());
            // After the eviction only two meshes are counted: 2 x 25,165,824 = 50,331,648 bytes.
            assertEquals(2L * MESH_BYTES, cache.gpuBytes());
            // The evicted mesh is left in RETIRING while the cache no longer counts it.
            assertEquals(PersistentExternalMesh.State.RETIRING, secondMesh.state());
            assertSame(firstMesh, cache.getOrCreate(first, 1L, 1L, null, 0));
            assertSame(thirdMesh, cache.getOrCreate(third, 1L, 1L, null, 0));
            // A lookup of the evicted key without data gives null instead of creating a mesh.
            assertNull(cache.getOrCreate(second, 1L, 1L, null, 0));

            // A new device generation retires everything still cached.
            assertNull(cache.getOrCreate(first, 1L, 2L, null, 0));
            assertEquals(0, cache.entryCount());
            assertEquals(PersistentExternalMesh.State.RETIRING, firstMesh.state());
            UploadManager.INSTANCE.submitUploads();
            Synchronization.INSTANCE.waitFences();
            // All three uploads are counted, the evicted and retired meshes' included.
            assertEquals(3L, cache.uploadsCompleted());
        } finally {
            MemoryUtil.memFree(bytes);
        }
    }
}
