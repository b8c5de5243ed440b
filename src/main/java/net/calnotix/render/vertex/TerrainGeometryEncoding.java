/*
 * Describes the two vertex layouts for terrain geometry: each constant fixes the byte stride, the
 * width of a position component and a scale and offset that turn a stored value back into a float.
 * forBuilder picks the constant that matches a vertex builder, and decodePosition then reads
 * positions out of a buffer using that choice.
 */
package net.calnotix.render.vertex;

import java.nio.ByteBuffer;
import java.util.Objects;

public enum TerrainGeometryEncoding {
    /**
     * Positions are stored as shorts, so the range of a short, -32768 to 32767, decodes to -12.0
     * up to just under 20.0; for example, a packed 4096 becomes 4096/2048 + 4 = 6.0.
     */
    COMPRESSED_SHORT_XYZ(24, true, Short.BYTES, 1.0f / 2048.0f, 4.0f),
    /**
     * Floats are stored as they are, because a scale of 1 and an offset of 0 leave the value
     * unchanged.
     */
    DEFAULT_FLOAT_XYZ(32, false, Float.BYTES, 1.0f, 0.0f);

    private final int vertexStride;
    private final boolean compressed;
    private final int positionComponentBytes;
    private final float positionScale;
    private final float positionOffset;

    TerrainGeometryEncoding(int vertexStride, boolean compressed, int positionComponentBytes, float positionScale, float positionOffset) {
        this.vertexStride = vertexStride;
        this.compressed = compressed;
        this.positionComponentBytes = positionComponentBytes;
        this.positionScale = positionScale;
        this.positionOffset = positionOffset;
    }

    public static TerrainGeometryEncoding forBuilder(VertexBuilder vertexBuilder) {
        Objects.requireNonNull(vertexBuilder, "vertexBuilder cannot be null");
        // Any builder type other than these two falls through to the exception, so adding a
        // builder needs a new case here.
        if (vertexBuilder instanceof VertexBuilder.CompressedVertexBuilder) {
            return COMPRESSED_SHORT_XYZ;
        }
        if (vertexBuilder instanceof VertexBuilder.DefaultVertexBuilder) {
            return DEFAULT_FLOAT_XYZ;
        }
        throw new IllegalArgumentException("Unsupported terrain vertex builder: " + vertexBuilder.getClass().getName());
    }

    public int vertexStride() {
        return this.vertexStride;
    }

    public int positionComponentBytes() {
        return this.positionComponentBytes;
    }

    public float decodePosition(ByteBuffer input, int offset) {
        // The offset is an absolute byte index, so the buffer's position is not moved; the
        // buffer's byte order is the one used.
        float value = this.compressed ? input.getShort(offset) : input.getFloat(offset);
        return value * this.positionScale + this.positionOffset;
    }

    public float decodeCompressedPosition(short packed) {
        // Only the short layout has a packed form, so calling this on the float layout fails
        // instead of returning a scaled number.
        if (!this.compressed) {
            throw new IllegalStateException("Terrain encoding does not use compressed positions: " + this);
        }
        return packed * this.positionScale + this.positionOffset;
    }
}
