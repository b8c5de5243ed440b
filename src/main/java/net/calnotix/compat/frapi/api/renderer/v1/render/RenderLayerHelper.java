package net.calnotix.compat.frapi.api.renderer.v1.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.RenderTypeHelper;
import net.calnotix.compat.minecraft.client.renderer.chunk.ChunkSectionLayer;

/**
 * Maps block layers to the render types used when blocks are drawn as entities or items.
 */
public final class RenderLayerHelper {
    private RenderLayerHelper() {
    }

    /**
     * Translucent layers go to the translucent entity sheet, every other layer to the cutout one.
     */
    public static RenderType getEntityBlockLayer(ChunkSectionLayer layer) {
        return RenderTypeHelper.getEntityRenderType(layer.renderType(), false);
    }
}
