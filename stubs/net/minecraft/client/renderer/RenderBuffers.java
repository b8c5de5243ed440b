// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderBuffers (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return this.bufferSource;
    }
}
