/*
 * Replaces the immediate-mode draw entry points so that built vertex data is drawn through the
 * Vulkan renderer's drawer. drawWithShader applies the current shader, resolves a pipeline,
 * uploads matrices, textures and UBOs, and then draws. draw reuses whatever pipeline the renderer
 * already has bound. The finally blocks release the rendered buffer on every exit, including early
 * returns.
 */
package net.calnotix.mixin.render.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ShaderInstance;
import net.calnotix.dev.CreateFallbackPerfProbe;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.gl.VkGlProgram;
import net.calnotix.interfaces.ShaderMixed;
import net.calnotix.render.PipelineManager;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.shader.Pipeline;
import net.calnotix.vulkan.texture.VTextureSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(BufferUploader.class)
public class BufferUploaderM {

    @Overwrite
    public static void drawWithShader(BufferBuilder.RenderedBuffer renderedBuffer) {
        RenderSystem.assertOnRenderThread();

        try {
            BufferBuilder.DrawState drawState = renderedBuffer.drawState();
            // An empty buffer returns before the shader is touched, and the finally block still
            // releases it.
            if (drawState.vertexCount() <= 0) {
                return;
            }

            ShaderInstance shader = RenderSystem.getShader();
            if (shader == null) {
                return;
            }

            // Once apply has run, shader.clear is called on both exits that follow.
            shader.apply();

            // The pipeline is chosen in order: the shader's own pipeline, then the bound
            // VkGlProgram's pipeline if it is a GraphicsPipeline, then an immediate pipeline for
            // the vertex format.
            GraphicsPipeline pipeline = ShaderMixed.of(shader).getPipeline();

            VkGlProgram program = VkGlProgram.getBoundProgram();

            if (pipeline == null
                    && program != null
                    && program.getPipeline() instanceof GraphicsPipeline graphicsPipeline) {
                pipeline = graphicsPipeline;
            }

            if (pipeline == null) {
                pipeline = PipelineManager.getImmediatePipeline(drawState.format());
            }

            if (pipeline == null) {
                shader.clear();
                return;
            }

            // The MVP is computed from the current model-view and projection before the UBO
            // upload, so the upload carries the fresh value.
            VRenderSystem.applyModelViewMatrix(RenderSystem.getModelViewMatrix());
            VRenderSystem.applyProjectionMatrix(RenderSystem.getProjectionMatrix());
            VRenderSystem.calculateMVP();
            GuiFinalAudit.draw(shader.getName(), pipeline);
            // Topology follows the draw mode's GL mode, so triangle-mode data is drawn as
            // triangles.
            VRenderSystem.setPrimitiveTopologyGL(drawState.mode().asGLMode);

            Renderer renderer = Renderer.getInstance();
            // The pipeline is bound first, and its shader textures and UBOs are bound against it
            // afterwards.
            renderer.bindGraphicsPipeline(pipeline);
            VTextureSelector.bindShaderTextures(pipeline);
            renderer.uploadAndBindUBOs(pipeline);

            // The buffer is null for sequential, index-only or empty index data.
            ByteBuffer explicitIndexBuffer = calnotix$getExplicitIndexBuffer(renderedBuffer, drawState);
            Renderer.getDrawer().draw(
                    renderedBuffer.vertexBuffer(),
                    explicitIndexBuffer,
                    drawState.mode(), drawState.format(), drawState.vertexCount(),
                    drawState.indexCount(), drawState.indexType());
            // Reports vertex bytes, for example 4 vertices with a 28-byte format count 112.
            CreateFallbackPerfProbe.immediateDraw((long) drawState.vertexCount() * drawState.format().getVertexSize());

            shader.clear();
        } finally {
            renderedBuffer.release();
        }
    }

    @Overwrite
    public static void draw(BufferBuilder.RenderedBuffer renderedBuffer) {
        RenderSystem.assertOnRenderThread();

        try {
            BufferBuilder.DrawState drawState = renderedBuffer.drawState();
            if (drawState.vertexCount() <= 0) {
                return;
            }

            Renderer renderer = Renderer.getInstance();
            // This path relies on a pipeline already bound on the renderer. With none bound,
            // nothing is drawn, and a bound pipeline is cast to GraphicsPipeline.
            Pipeline pipeline = renderer.getBoundPipeline();

            if (pipeline == null)
                return;

            renderer.bindGraphicsPipeline((GraphicsPipeline) pipeline);
            renderer.uploadAndBindUBOs(pipeline);

            ByteBuffer explicitIndexBuffer = calnotix$getExplicitIndexBuffer(renderedBuffer, drawState);
            Renderer.getDrawer().draw(
                    renderedBuffer.vertexBuffer(),
                    explicitIndexBuffer,
                    drawState.mode(), drawState.format(), drawState.vertexCount(),
                    drawState.indexCount(), drawState.indexType());
            CreateFallbackPerfProbe.immediateDraw((long) drawState.vertexCount() * drawState.format().getVertexSize());
        } finally {
            renderedBuffer.release();
        }
    }

    /**
     * Returns the index buffer only for states that are neither sequential nor index-only and that
     * still have bytes remaining.
     */
    private static ByteBuffer calnotix$getExplicitIndexBuffer(BufferBuilder.RenderedBuffer renderedBuffer,
                                                               BufferBuilder.DrawState drawState) {
        if (drawState.sequentialIndex() || drawState.indexOnly()) {
            return null;
        }

        ByteBuffer explicitIndexBuffer = renderedBuffer.indexBuffer();
        return explicitIndexBuffer != null && explicitIndexBuffer.hasRemaining() ? explicitIndexBuffer : null;
    }
}
