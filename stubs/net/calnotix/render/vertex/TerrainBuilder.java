// Stand-in for the Vulkan renderer core's net.calnotix.render.vertex.TerrainBuilder (not rebuilt): only what CalnoTix calls.
package net.calnotix.render.vertex;

public class TerrainBuilder {
    private static long verifiedBlockAttributeQuads;

    /** Quads checked while calnotix.performance.verifyBlockAttributes is on; no terrain is built here. */
    public static long verifiedBlockAttributeQuads() {
        return verifiedBlockAttributeQuads;
    }
}
