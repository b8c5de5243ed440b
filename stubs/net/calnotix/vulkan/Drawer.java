// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.Drawer (not rebuilt): only what CalnoTix calls.
// Draw calls are plain: the stand-in binds no pipelines, so nothing is recorded.
package net.calnotix.vulkan;

import net.calnotix.vulkan.memory.buffer.IndexBuffer;
import net.calnotix.vulkan.memory.buffer.VertexBuffer;
import net.calnotix.vulkan.memory.buffer.index.AutoIndexBuffer;

public class Drawer {
    private final AutoIndexBuffer quadsIndexBuffer = new AutoIndexBuffer(1024);

    public AutoIndexBuffer getQuadsIndexBuffer() {
        return this.quadsIndexBuffer;
    }

    public void drawIndexedInstanced(VertexBuffer vertexBuffer, IndexBuffer indexBuffer, int indexCount, int indexType,
                                     int instanceCount, int firstInstance) {
    }

    void cleanUp() {
        this.quadsIndexBuffer.freeBuffer();
    }
}
