/*
 * Checks how BakedQuadUtil merges packed baked light and when it replaces the face normal with a
 * baked one.
 */
package net.calnotix.render.vertex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class BakedQuadUtilTest {

    @Test
    void lightTakesTheLargerBlockAndSkyValue() {
        // Sky parts F0 and 20 give F0, block parts 10 and 80 give 80; a zero baked light leaves
        // the input unchanged.
        assertEquals(0x00F00080, BakedQuadUtil.applyBakedLighting(0x00F00010, 0x00200080));
        assertEquals(0x00F000F0, BakedQuadUtil.applyBakedLighting(0x00F000F0, 0));
    }

    @Test
    void bakedNormalReplacesTheFaceNormalUnlessAbsent() {
        Vector3f face = new Vector3f(0, 1, 0);
        Matrix3f rotateZ = new Matrix3f().rotateZ((float) Math.PI / 2);
        // Zero x, y and z bytes mean no baked normal, so the same face vector instance comes back.
        assertSame(face, BakedQuadUtil.applyBakedNormal(face, 0xFF000000, rotateZ));

        // Signed bytes: x = 127 (1.0), y = 0, z = -127 (-1.0); then rotated 90 degrees about z.
        int baked = 127 | (0x81 << 16);
        Vector3f result = BakedQuadUtil.applyBakedNormal(face, baked, rotateZ);
        assertEquals(0.0f, result.x, 1e-5f);
        assertEquals(1.0f, result.y, 1e-5f);
        assertEquals(-1.0f, result.z, 1e-5f);
    }
}
