/*
 * Feeds one TerrainBufferBuilder three vertices, calling ensureCapacity before each, through both
 * the all-in-one call and the addVertex-then-setter calls. Each route must raise getVertices by
 * one and getNextElementByte by one COMPRESSED_SHORT_XYZ stride, and getBuffer must still hold
 * every vertex, read back by offset within its stride.
 */
package net.calnotix.render.vertex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class TerrainBufferBuilderTest {

    @Test
    void bothVertexProtocolsAdvanceOneStrideAndGrowthKeepsTheVertices() {
        int stride = TerrainGeometryEncoding.COMPRESSED_SHORT_XYZ.vertexStride();
        TerrainBufferBuilder builder = new TerrainBufferBuilder(stride, stride, new VertexBuilder.CompressedVertexBuilder());
        try {
            builder.setBlockAttributes(7, 0, 0, 1, 2, 3);
            // 1.20.1: vertex(xyz) ... endVertex(); here through VertexConsumer's 14-argument form.
            builder.ensureCapacity();
            builder.vertex(1.0f, 2.0f, 3.0f, 1f, 1f, 1f, 1f, 0.5f, 0.5f, 0, 0x00F000F0, 0f, 1f, 0f);
            // 1.21: addVertex(...) then setters.
            builder.ensureCapacity();
            builder.addVertex(5.0f, 6.0f, 7.0f);
            builder.setColor(255, 0, 0, 255);
            builder.ensureCapacity();
            builder.vertex(8.0f, 9.0f, 10.0f, 0xFFFFFFFF, 0f, 0f, 0, 0);

            assertEquals(3, builder.getVertices());
            // Three vertices leave the write position at exactly three strides, so neither route
            // writes extra bytes or skips any.
            assertEquals(3 * stride, builder.getNextElementByte());
            ByteBuffer vertices = builder.getBuffer();
            TerrainGeometryEncoding encoding = TerrainGeometryEncoding.COMPRESSED_SHORT_XYZ;
            assertEquals(1.0f, encoding.decodePosition(vertices, 0));
            assertEquals(0x00F000F0, vertices.getInt(16));
            // The normal (0, 1, 0) packs to 0x7F00: only one component is nonzero, 127 for 1.0.
            assertEquals(0x7F00, vertices.getInt(20));
            // The 7 given to setBlockAttributes sits as a short at byte 6 of the first vertex.
            assertEquals(7, vertices.getShort(6));
            assertEquals(5.0f, encoding.decodePosition(vertices, stride));
            assertEquals(0xFF0000FF, vertices.getInt(stride + 8));
            // Byte 4 of a vertex is its third two-byte position component, so this reads the last
            // vertex's z of 10.
            assertEquals(10.0f, encoding.decodePosition(vertices, 2 * stride + 4));
        } finally {
            builder.free();
        }
    }
}
