// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.debug.DebugRenderer (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.debug;

public class DebugRenderer {
    private boolean renderChunkborder;

    /** Toggles the chunk-border overlay (F3+G); answers the new state. */
    public boolean switchRenderChunkborder() {
        renderChunkborder = !renderChunkborder;
        return renderChunkborder;
    }
}
