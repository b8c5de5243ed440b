package net.calnotix.render.vertex;

import org.lwjgl.system.MemoryUtil;

/**
 * Writes terrain vertex attributes at an absolute native address, one layout per implementation.
 * {@link TerrainGeometryEncoding} decodes the same layouts.
 */
public interface VertexBuilder {

    void position(long ptr, float x, float y, float z);

    /**
     * Colour as an int whose little-endian bytes read R, G, B, A.
     */
    void color(long ptr, int color);

    void uv(long ptr, float u, float v);

    /**
     * Packed light: block light in the low 16 bits, sky light in the high 16.
     */
    void light(long ptr, int light);

    /**
     * Normal packed by I32_SNorm.
     */
    void normal(long ptr, int packedNormal);

    /**
     * Per-block material attributes of the vertex; layouts without room for them keep none.
     */
    void material(long ptr, float x, float y, float z, int materialId, int renderTypeId, int blockEmission,
                  int localPosX, int localPosY, int localPosZ);

    default void vertex(long ptr, float x, float y, float z, int color, float u, float v, int light, int packedNormal) {
        position(ptr, x, y, z);
        color(ptr, color);
        uv(ptr, u, v);
        light(ptr, light);
        normal(ptr, packedNormal);
    }

    /**
     * 24 bytes: short x, y, z stored as (p - 4) * 2048 at 0, 2, 4; material id (short) at 6;
     * colour at 8; unsigned-normalized short u, v at 12; light at 16; normal at 20.
     */
    final class CompressedVertexBuilder implements VertexBuilder {
        public static final int STRIDE = 24;

        @Override
        public void position(long ptr, float x, float y, float z) {
            MemoryUtil.memPutShort(ptr, (short) ((x - 4.0f) * 2048.0f));
            MemoryUtil.memPutShort(ptr + 2, (short) ((y - 4.0f) * 2048.0f));
            MemoryUtil.memPutShort(ptr + 4, (short) ((z - 4.0f) * 2048.0f));
        }

        @Override
        public void color(long ptr, int color) {
            MemoryUtil.memPutInt(ptr + 8, color);
        }

        @Override
        public void uv(long ptr, float u, float v) {
            MemoryUtil.memPutShort(ptr + 12, (short) Math.round(u * 65535.0f));
            MemoryUtil.memPutShort(ptr + 14, (short) Math.round(v * 65535.0f));
        }

        @Override
        public void light(long ptr, int light) {
            MemoryUtil.memPutInt(ptr + 16, light);
        }

        @Override
        public void normal(long ptr, int packedNormal) {
            MemoryUtil.memPutInt(ptr + 20, packedNormal);
        }

        @Override
        public void material(long ptr, float x, float y, float z, int materialId, int renderTypeId, int blockEmission,
                             int localPosX, int localPosY, int localPosZ) {
            MemoryUtil.memPutShort(ptr + 6, (short) materialId);
        }
    }

    /**
     * 32 bytes: float x, y, z at 0, 4, 8; colour at 12; float u, v at 16, 20; light at 24;
     * normal at 28. No material attributes.
     */
    final class DefaultVertexBuilder implements VertexBuilder {
        public static final int STRIDE = 32;

        @Override
        public void position(long ptr, float x, float y, float z) {
            MemoryUtil.memPutFloat(ptr, x);
            MemoryUtil.memPutFloat(ptr + 4, y);
            MemoryUtil.memPutFloat(ptr + 8, z);
        }

        @Override
        public void color(long ptr, int color) {
            MemoryUtil.memPutInt(ptr + 12, color);
        }

        @Override
        public void uv(long ptr, float u, float v) {
            MemoryUtil.memPutFloat(ptr + 16, u);
            MemoryUtil.memPutFloat(ptr + 20, v);
        }

        @Override
        public void light(long ptr, int light) {
            MemoryUtil.memPutInt(ptr + 24, light);
        }

        @Override
        public void normal(long ptr, int packedNormal) {
            MemoryUtil.memPutInt(ptr + 28, packedNormal);
        }

        @Override
        public void material(long ptr, float x, float y, float z, int materialId, int renderTypeId, int blockEmission,
                             int localPosX, int localPosY, int localPosZ) {
        }
    }
}
