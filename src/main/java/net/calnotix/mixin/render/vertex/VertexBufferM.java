/*
 * Backs each VertexBuffer with a VBO. Construction creates the VBO, with static usage mapped to
 * true, and stubs GL buffer and vertex array id generation to 0. bind and unbind become no-ops.
 * upload, draw, drawWithShader and close delegate to the VBO. upload converts the built buffer
 * into MeshData and releases the source whether or not the upload succeeds.
 */
package net.calnotix.mixin.render.vertex;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ShaderInstance;
import net.calnotix.compat.blaze3d.vertex.MeshData;
import net.calnotix.render.VBO;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VertexBuffer.class)
public class VertexBufferM {
    /**
     * Created when the constructor returns and used by every delegating method.
     */
    @Unique private VBO calnotix$vbo;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void calnotix$initVbo(VertexBuffer.Usage usage, CallbackInfo ci) {
        this.calnotix$vbo = new VBO(usage == VertexBuffer.Usage.STATIC);
    }

    /**
     * The constructor receives 0 instead of a generated GL buffer id, so no GL buffer object is
     * created.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;_glGenBuffers()I"))
    private int calnotix$skipGlBufferIds() {
        return 0;
    }

    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;_glGenVertexArrays()I"))
    private int calnotix$skipGlVertexArrayId() {
        return 0;
    }

    /**
     * Binding has no effect, because drawing goes straight through the VBO.
     */
    @Overwrite
    public void bind() {
    }

    @Overwrite
    public static void unbind() {
    }

    @Overwrite
    public void upload(BufferBuilder.RenderedBuffer renderedBuffer) {
        try {
            BufferBuilder.DrawState drawState = renderedBuffer.drawState();
            // Explicit indices are passed only for states that are not sequential.
            // Unlike the immediate path, an empty index buffer is passed as is.
            ByteBuffer explicitIndexBuffer = !drawState.sequentialIndex()
                    ? renderedBuffer.indexBuffer()
                    : null;

            // Every DrawState field is carried over, including indexOnly and sequentialIndex, so
            // the VBO sees the same index layout.
            MeshData meshData = new MeshData(
                    new MeshData.DrawState(
                            drawState.format(),
                            drawState.vertexCount(),
                            drawState.indexCount(),
                            drawState.mode(),
                            drawState.indexType(),
                            drawState.indexOnly(),
                            drawState.sequentialIndex()
                    ),
                    renderedBuffer.vertexBuffer(),
                    explicitIndexBuffer
            );
            this.calnotix$vbo.upload(meshData);
        } finally {
            // The rendered buffer is released even if the VBO upload throws.
            renderedBuffer.release();
        }
    }

    @Overwrite
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        this.calnotix$vbo.drawWithShader(modelView, projection, shader);
    }

    @Overwrite
    public void draw() {
        this.calnotix$vbo.draw();
    }

    @Overwrite
    public void close() {
        this.calnotix$vbo.close();
    }
}
