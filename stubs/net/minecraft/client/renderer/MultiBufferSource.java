// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return null;
        }

        public void endBatch() {
        }
    }
}
