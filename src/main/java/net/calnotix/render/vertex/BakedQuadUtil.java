/*
 * Combines baked vertex data with computed values: lighting keeps the larger of each 16-bit block
 * and sky half, and a nonzero packed normal replaces the given one once the matrix transforms it.
 */
package net.calnotix.render.vertex;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class BakedQuadUtil {
    private BakedQuadUtil() {}

    public static int applyBakedLighting(int vertexLight, int bakedLight) {
        int bakedBlock = bakedLight & 0xFFFF;
        int bakedSky = (bakedLight >>> 16) & 0xFFFF;
        int vertexBlock = vertexLight & 0xFFFF;
        int vertexSky = (vertexLight >>> 16) & 0xFFFF;
        // For example, vertex 0x00F00010 with baked 0x00300080 gives 0x00F00080.
        return Math.max(vertexBlock, bakedBlock) | (Math.max(vertexSky, bakedSky) << 16);
    }

    public static Vector3f applyBakedNormal(Vector3f normal, int bakedNormal, Matrix3f matrix) {
        byte x = (byte) (bakedNormal & 0xFF);
        byte y = (byte) ((bakedNormal >>> 8) & 0xFF);
        byte z = (byte) ((bakedNormal >>> 16) & 0xFF);
        // All three bytes zero means no normal was baked, so the input is returned unchanged.
        if (x == 0 && y == 0 && z == 0)
            return normal;

        Vector3f result = new Vector3f(x / 127.0F, y / 127.0F, z / 127.0F);
        result.mul(matrix);
        return result;
    }
}
