package net.calnotix.interfaces;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * A vertex consumer that takes a whole vertex already packed, skipping the per-element calls.
 */
public interface ExtendedVertexBuilder {

    /**
     * The consumer itself when it implements this interface, else null.
     */
    static ExtendedVertexBuilder of(VertexConsumer consumer) {
        return consumer instanceof ExtendedVertexBuilder builder ? builder : null;
    }

    /**
     * Writes one vertex: position, ABGR colour, texture coordinates, overlay and light, and a
     * normal packed by I32_SNorm.
     */
    void vertex(float x, float y, float z, int colorABGR, float u, float v, int overlay, int light, int packedNormal);
}
