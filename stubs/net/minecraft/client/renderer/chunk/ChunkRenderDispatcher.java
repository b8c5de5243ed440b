// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.chunk.ChunkRenderDispatcher (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.chunk;

public class ChunkRenderDispatcher {
}
