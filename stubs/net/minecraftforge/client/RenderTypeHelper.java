// Stand-in for Forge 47's net.minecraftforge.client.RenderTypeHelper (the host, not rebuilt): only what CalnoTix calls.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {

    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return chunkRenderType;
    }
}
