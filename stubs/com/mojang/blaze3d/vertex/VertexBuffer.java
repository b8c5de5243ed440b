// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexBuffer (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final VertexBuffer.Usage usage;
    private int vertexBufferId;
    private int arrayObjectId;

    public VertexBuffer(VertexBuffer.Usage usage) {
        this.usage = usage;
        this.vertexBufferId = com.mojang.blaze3d.platform.GlStateManager._glGenBuffers();
        this.arrayObjectId = com.mojang.blaze3d.platform.GlStateManager._glGenVertexArrays();
    }

    public void upload(BufferBuilder.RenderedBuffer renderedBuffer) {
        // Only releases the buffer, where Minecraft uploads its vertex and index data; the draw
        // methods here draw nothing.
        renderedBuffer.release();
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
