/*
 * Ties VertexBuilder implementations to TerrainGeometryEncoding. forBuilder maps the compressed
 * builder to COMPRESSED_SHORT_XYZ, whose stride must equal CustomVertexFormat.COMPRESSED_TERRAIN's
 * vertex size, and the default builder to an encoding that stores float positions. Each case
 * writes one vertex into native memory through the builder's raw-pointer methods and reads it back
 * with decodePosition, so writer and reader must agree on every offset. Any other VertexBuilder
 * makes forBuilder throw IllegalArgumentException.
 */
package net.calnotix.render.vertex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class TerrainVertexEncodingTest {

    @Test
    void compressedBuilderWritesWhatTheEncodingAndFormatRead() {
        VertexBuilder builder = new VertexBuilder.CompressedVertexBuilder();
        TerrainGeometryEncoding encoding = TerrainGeometryEncoding.forBuilder(builder);
        assertEquals(TerrainGeometryEncoding.COMPRESSED_SHORT_XYZ, encoding);
        assertEquals(CustomVertexFormat.COMPRESSED_TERRAIN.getVertexSize(), encoding.vertexStride());

        // memCalloc zero-fills the vertex so bytes the builder does not write read as zero; the
        // buffer is native and must be freed in the finally block.
        ByteBuffer vertex = MemoryUtil.memCalloc(encoding.vertexStride());
        try {
            builder.vertex(MemoryUtil.memAddress(vertex), 5.0f, -11.5f, 16.25f, 0xFF0000FF, 0.5f, 1.0f, 0x00F000F0, 0);
            // Checking the raw short, not only the round trip, makes a change to how positions are
            // scaled into shorts fail here even when encoder and decoder change together.
            assertEquals(2048, vertex.getShort(0));
            // The tolerance of 1e-6 allows for compression, while -11.5 and 16.25 cover a negative
            // value and a quarter fraction.
            assertEquals(5.0f, encoding.decodePosition(vertex, 0), 1e-6f);
            assertEquals(-11.5f, encoding.decodePosition(vertex, encoding.positionComponentBytes()), 1e-6f);
            assertEquals(16.25f, encoding.decodePosition(vertex, 2 * encoding.positionComponentBytes()), 1e-6f);
            assertEquals(0xFF0000FF, vertex.getInt(8));
            assertEquals(0x00F000F0, vertex.getInt(16));
        } finally {
            MemoryUtil.memFree(vertex);
        }
    }

    @Test
    void defaultEncodingStoresFloatsAndRejectsCompressedDecoding() {
        VertexBuilder builder = new VertexBuilder.DefaultVertexBuilder();
        TerrainGeometryEncoding encoding = TerrainGeometryEncoding.forBuilder(builder);
        ByteBuffer vertex = MemoryUtil.memCalloc(encoding.vertexStride());
        try {
            builder.position(MemoryUtil.memAddress(vertex), 100.5f, -3.0f, 0.25f);
            assertEquals(100.5f, encoding.decodePosition(vertex, 0));
            // Float positions take four bytes each, so z starts at byte 8.
            assertEquals(0.25f, encoding.decodePosition(vertex, 8));
        } finally {
            MemoryUtil.memFree(vertex);
        }
        // The float encoding has no compressed form, so asking it to decode a short is an
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> encoding.decodeCompressedPosition((short) 0));
        // A builder that is neither the compressed nor the default one gets no encoding.
        assertThrows(IllegalArgumentException.class, () -> TerrainGeometryEncoding.forBuilder(new VertexBuilder() {
            public void position(long ptr, float x, float y, float z) { }
            public void color(long ptr, int color) { }
            public void uv(long ptr, float u, float v) { }
            public void light(long ptr, int light) { }
            public void normal(long ptr, int packedNormal) { }
            public void material(long ptr, float x, float y, float z, int m, int r, int e, int lx, int ly, int lz) { }
        }));
    }
}
