// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ViewArea (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

public class ViewArea {
    protected int viewDistance;

    protected void createChunks(ChunkRenderDispatcher chunkRenderDispatcher) {
    }

    protected void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }
}
