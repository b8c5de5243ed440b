// Stand-in for the Vulkan renderer core's net.calnotix.render.vertex.TerrainRenderType (not rebuilt): only what CalnoTix calls.
package net.calnotix.render.vertex;

import net.minecraft.client.renderer.RenderType;

public enum TerrainRenderType {
    SOLID,
    CUTOUT_MIPPED,
    CUTOUT,
    TRANSLUCENT,
    TRIPWIRE,
    WATER;

    public static TerrainRenderType get(RenderType renderType) {
        if (renderType == RenderType.cutoutMipped()) return CUTOUT_MIPPED;
        if (renderType == RenderType.cutout()) return CUTOUT;
        if (renderType == RenderType.translucent()) return TRANSLUCENT;
        if (renderType == RenderType.tripwire()) return TRIPWIRE;
        return SOLID;
    }
}
