// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.Drawer (not rebuilt): only what CalnoTix calls.
// Draw calls are plain: the stand-in binds no pipelines, so nothing is recorded.
package net.calnotix.vulkan;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;

import net.calnotix.dev.CreateFallbackPerfProbe;
import net.calnotix.vulkan.memory.buffer.IndexBuffer;
import net.calnotix.vulkan.memory.buffer.UniformBuffer;
import net.calnotix.vulkan.memory.buffer.VertexBuffer;
import net.calnotix.vulkan.memory.buffer.index.AutoIndexBuffer;

public class Drawer {
    private final AutoIndexBuffer quadsIndexBuffer = new AutoIndexBuffer(1024);
    private final UniformBuffer uniformBuffer = new UniformBuffer(64 * 1024);

    public AutoIndexBuffer getQuadsIndexBuffer() {
        return this.quadsIndexBuffer;
    }

    public UniformBuffer getUniformBuffer() {
        return this.uniformBuffer;
    }

    public void drawIndexedInstanced(VertexBuffer vertexBuffer, IndexBuffer indexBuffer, int indexCount, int indexType,
                                     int instanceCount, int firstInstance) {
    }

    void cleanUp() {
        this.quadsIndexBuffer.freeBuffer();
        this.uniformBuffer.scheduleFree();
    }

    public void drawIndexed(VertexBuffer vertexBuffer, IndexBuffer indexBuffer, int indexCount) {
    }

    /** The core uploads the vertices here; the stand-in uploads none, so the timed upload is empty. */
    public void draw(ByteBuffer vertices, VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
        if (CreateFallbackPerfProbe.beginDynamicRawUpload()) CreateFallbackPerfProbe.endDynamicRawUpload();
    }

    /** The immediate-mode form: explicit indices, or null for generated ones. */
    public void draw(ByteBuffer vertices, ByteBuffer indices, VertexFormat.Mode mode, VertexFormat format, int vertexCount,
                     int indexCount, VertexFormat.IndexType indexType) {
    }
}
