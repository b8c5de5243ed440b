package net.calnotix.compat.blaze3d.vertex;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.nio.ByteBuffer;
import javax.annotation.Nullable;

/**
 * One finished mesh: its vertex bytes, optional explicit index bytes, and how to draw them.
 */
public class MeshData {
    private final DrawState drawState;
    private final ByteBuffer vertexBuffer;
    @Nullable
    private final ByteBuffer indexBuffer;

    public MeshData(DrawState drawState, ByteBuffer vertexBuffer, @Nullable ByteBuffer indexBuffer) {
        this.drawState = drawState;
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
    }

    public DrawState drawState() {
        return this.drawState;
    }

    public ByteBuffer vertexBuffer() {
        return this.vertexBuffer;
    }

    /**
     * Null when the draw uses sequential (generated) indices.
     */
    @Nullable
    public ByteBuffer indexBuffer() {
        return this.indexBuffer;
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            VertexFormat.IndexType indexType, boolean indexOnly, boolean sequentialIndex) {
    }
}
