// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import javax.annotation.Nullable;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    @Nullable
    private VertexSorting sorting;

    public boolean building() {
        return this.building;
    }

    public void setQuadSorting(VertexSorting sorting) {
        this.sorting = sorting;
    }

    /**
     * Returns null here, where Minecraft's returns the RenderedBuffer holding what was built.
     */
    public BufferBuilder.RenderedBuffer end() {
        this.building = false;
        return null;
    }

    /**
     * This and the other vertex calls discard their arguments; Minecraft's writes them into the
     * buffer.
     */
    @Override
    public VertexConsumer vertex(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer color(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer uv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer overlayCoords(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer uv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer normal(float x, float y, float z) {
        return this;
    }

    @Override
    public void endVertex() {
    }

    public static record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                                   VertexFormat.IndexType indexType, boolean indexOnly, boolean sequentialIndex) {
    }

    /**
     * The finished vertex (and index) data of one build.
     */
    public static class RenderedBuffer {
        private final BufferBuilder.DrawState drawState;
        private final ByteBuffer vertexBuffer;
        @Nullable
        private final ByteBuffer indexBuffer;
        private boolean released;

        public RenderedBuffer(BufferBuilder.DrawState drawState, ByteBuffer vertexBuffer, @Nullable ByteBuffer indexBuffer) {
            this.drawState = drawState;
            this.vertexBuffer = vertexBuffer;
            this.indexBuffer = indexBuffer;
        }

        public ByteBuffer vertexBuffer() {
            return this.vertexBuffer;
        }

        @Nullable
        public ByteBuffer indexBuffer() {
            return this.indexBuffer;
        }

        public BufferBuilder.DrawState drawState() {
            return this.drawState;
        }

        public boolean isEmpty() {
            return this.drawState.vertexCount() == 0;
        }

        /**
         * Only sets a flag here; nothing is handed back to a builder as Minecraft's does.
         */
        public void release() {
            this.released = true;
        }
    }

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        this.building = true;
    }
}
