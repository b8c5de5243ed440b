// Stand-in for Minecraft 1.20.1's com.mojang.math.MatrixUtil (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.math;

import org.joml.Matrix4f;

public class MatrixUtil {

    public static Matrix4f mulComponentWise(Matrix4f matrix, float scalar) {
        return matrix.set(
                matrix.m00() * scalar, matrix.m01() * scalar, matrix.m02() * scalar, matrix.m03() * scalar,
                matrix.m10() * scalar, matrix.m11() * scalar, matrix.m12() * scalar, matrix.m13() * scalar,
                matrix.m20() * scalar, matrix.m21() * scalar, matrix.m22() * scalar, matrix.m23() * scalar,
                matrix.m30() * scalar, matrix.m31() * scalar, matrix.m32() * scalar, matrix.m33() * scalar);
    }
}
