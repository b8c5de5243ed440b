// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.build.UploadBuffer (not rebuilt): only what CalnoTix calls.
// A built section layer ready for upload: vertex buffers and an optional index buffer (u16).
package net.calnotix.render.chunk.build;

import java.nio.ByteBuffer;

public class UploadBuffer {
    public boolean indexOnly;
    public boolean autoIndices;
    private final ByteBuffer[] vertexBuffers;
    private final ByteBuffer indexBuffer;

    public UploadBuffer(ByteBuffer[] vertexBuffers, ByteBuffer indexBuffer) {
        this.vertexBuffers = vertexBuffers;
        this.indexBuffer = indexBuffer;
        this.autoIndices = indexBuffer == null;
    }

    public ByteBuffer[] getVertexBuffers() {
        return vertexBuffers;
    }

    public ByteBuffer getIndexBuffer() {
        return indexBuffer;
    }

    public int indexCount() {
        return indexBuffer == null ? 0 : indexBuffer.remaining() / Short.BYTES;
    }
}
