// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.build.thread.ThreadBuilderPack (not rebuilt): only what CalnoTix calls.
package net.calnotix.render.chunk.build.thread;

public class ThreadBuilderPack {
    /** Chunk builders are made by the core; this stand-in builds no chunks. */
    public static void defaultTerrainBuilderConstructor() {
    }
}
