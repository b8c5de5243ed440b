// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.buffer.index.AutoIndexBuffer (not rebuilt): only what CalnoTix calls.
// Quad indices (0,1,2, 2,3,0 per quad) for a fixed number of quads, in host memory.
package net.calnotix.vulkan.memory.buffer.index;

import net.calnotix.vulkan.memory.MemoryTypes;
import net.calnotix.vulkan.memory.buffer.IndexBuffer;

import org.lwjgl.system.MemoryUtil;

public class AutoIndexBuffer {
    private final IndexBuffer indexBuffer;

    public AutoIndexBuffer(int quads) {
        this.indexBuffer = new IndexBuffer(quads * 6 * 2, MemoryTypes.HOST_MEM, IndexBuffer.IndexType.UINT16);
        long ptr = this.indexBuffer.getDataPtr();
        int[] pattern = {0, 1, 2, 2, 3, 0};
        for (int quad = 0; quad < quads; quad++)
            for (int i = 0; i < 6; i++)
                MemoryUtil.memPutShort(ptr + (quad * 6L + i) * 2L, (short) (quad * 4 + pattern[i]));
    }

    public IndexBuffer getIndexBuffer() {
        return this.indexBuffer;
    }

    public void freeBuffer() {
        this.indexBuffer.scheduleFree();
    }

    /** The buffer has a fixed number of quads here; nothing grows. */
    public void checkCapacity(int vertexCount) {
    }

    public int getIndexCount(int vertexCount) {
        return vertexCount / 4 * 6;
    }
}
