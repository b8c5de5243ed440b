/*
 * Maps a RenderType to one of five chunk section layers, each wrapping the RenderType from a
 * static factory call. fromRenderType tries, in order, a match against each constant's own render
 * type, then a match against the chunk buffer layer list (resolved by identity through
 * mapKnownLayer), then a substring test on the lowercased toString text, and finally falls back to
 * SOLID. A null render type also yields SOLID.
 */
package net.calnotix.compat.minecraft.client.renderer.chunk;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;

public enum ChunkSectionLayer {
    SOLID(RenderType.solid()),
    CUTOUT_MIPPED(RenderType.cutoutMipped()),
    CUTOUT(RenderType.cutout()),
    TRANSLUCENT(RenderType.translucent()),
    TRIPWIRE(RenderType.tripwire());

    private static final List<RenderType> CHUNK_BUFFER_LAYERS = RenderType.chunkBufferLayers();

    private final RenderType renderType;

    ChunkSectionLayer(RenderType renderType) {
        this.renderType = renderType;
    }

    public RenderType renderType() {
        return this.renderType;
    }

    public static ChunkSectionLayer fromRenderType(RenderType renderType) {
        if (renderType == null)
            return SOLID;

        for (ChunkSectionLayer chunkRenderLayer : values()) {
            if (chunkRenderLayer.renderType == renderType || chunkRenderLayer.renderType.equals(renderType)) {
                return chunkRenderLayer;
            }
        }

        for (RenderType candidate : CHUNK_BUFFER_LAYERS) {
            if (candidate == renderType || candidate.equals(renderType)) {
                return mapKnownLayer(candidate);
            }
        }

        // The test order matters: any name containing "cutout_mipped" also contains "cutout", so
        // testing cutout first would never yield CUTOUT_MIPPED.
        String name = Objects.toString(renderType, "").toLowerCase();
        if (name.contains("tripwire"))
            return TRIPWIRE;
        if (name.contains("translucent"))
            return TRANSLUCENT;
        if (name.contains("cutout_mipped") || name.contains("cutoutmipped"))
            return CUTOUT_MIPPED;
        if (name.contains("cutout"))
            return CUTOUT;

        return SOLID;
    }

    /**
     * Compares by identity only, so a list entry that is equal to a factory result but not the
     * same object resolves to SOLID.
     */
    private static ChunkSectionLayer mapKnownLayer(RenderType renderType) {
        if (renderType == RenderType.tripwire()) {
            return TRIPWIRE;
        } else if (renderType == RenderType.translucent()) {
            return TRANSLUCENT;
        } else if (renderType == RenderType.cutoutMipped()) {
            return CUTOUT_MIPPED;
        } else if (renderType == RenderType.cutout()) {
            return CUTOUT;
        } else {
            return SOLID;
        }
    }
}
