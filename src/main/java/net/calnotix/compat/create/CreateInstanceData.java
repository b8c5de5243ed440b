/*
 * Holds one object's draw parameters (a copied 4x4 transform, an RGBA color, and separate block
 * and sky light values) and serializes them as a fixed 96-byte record in native byte order.
 * Instances are built either directly or from a DynamicObjectDrawData, whose packed light is split
 * into its two parts. Each writeTo call appends one record at the target buffer's current
 * position, so consecutive calls pack records back to back.
 */
package net.calnotix.compat.create;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

public final class CreateInstanceData {
    /**
     * Record layout: the transform sits at byte 0 as 16 floats, the color at 64 as 4 floats, and
     * the light at 80 as 2 ints. Then come 8 zero bytes, so the record ends at 96, a multiple of
     * the 16-byte alignment.
     */
    public static final int OBJECT_TRANSFORM_OFFSET = 0;
    public static final int OBJECT_TRANSFORM_SIZE = 64;
    public static final int INSTANCE_COLOR_OFFSET = 64;
    public static final int INSTANCE_COLOR_SIZE = 16;
    public static final int INSTANCE_LIGHT_OFFSET = 80;
    public static final int INSTANCE_LIGHT_SIZE = 8;
    public static final int STRUCT_ALIGNMENT = 16;
    public static final int STRIDE = 96;

    private final Matrix4f objectTransform;
    private final float colorR;
    private final float colorG;
    private final float colorB;
    private final float colorA;
    private final int blockLight;
    private final int skyLight;

    public CreateInstanceData(Matrix4f objectTransform, float colorR, float colorG, float colorB, float colorA,
                              int blockLight, int skyLight) {
        // The matrix is copied here and again in the accessor, so later changes to the caller's
        // matrix never alter a stored record, and callers can't alter it either.
        this.objectTransform = new Matrix4f(objectTransform);
        this.colorR = colorR;
        this.colorG = colorG;
        this.colorB = colorB;
        this.colorA = colorA;
        this.blockLight = blockLight;
        this.skyLight = skyLight;
    }

    public static CreateInstanceData from(DynamicObjectDrawData data) {
        return new CreateInstanceData(
                data.objectTransform(),
                data.colorR(),
                data.colorG(),
                data.colorB(),
                data.colorA(),
                DynamicObjectDrawData.blockLight(data.packedLight()),
                DynamicObjectDrawData.skyLight(data.packedLight()));
    }

    public static int stride() {
        return STRIDE;
    }

    public Matrix4f objectTransform() {
        return new Matrix4f(this.objectTransform);
    }

    public float colorR() {
        return this.colorR;
    }

    public float colorG() {
        return this.colorG;
    }

    public float colorB() {
        return this.colorB;
    }

    public float colorA() {
        return this.colorA;
    }

    public int blockLight() {
        return this.blockLight;
    }

    public int skyLight() {
        return this.skyLight;
    }

    public void writeTo(ByteBuffer target) {
        // A null buffer, or one with fewer than 96 bytes remaining, is rejected before any byte is
        // written, so a partial record is never left behind.
        if (target == null || target.remaining() < STRIDE) {
            throw new IllegalArgumentException("Create instance record requires 96 bytes");
        }
        // This changes the order of the caller's buffer itself, and it stays native after the
        // call. JOML's mCR getters read column C, row R, so the matrix is written column by
        // column.
        target.order(ByteOrder.nativeOrder());
        target.putFloat(this.objectTransform.m00())
                .putFloat(this.objectTransform.m01())
                .putFloat(this.objectTransform.m02())
                .putFloat(this.objectTransform.m03())
                .putFloat(this.objectTransform.m10())
                .putFloat(this.objectTransform.m11())
                .putFloat(this.objectTransform.m12())
                .putFloat(this.objectTransform.m13())
                .putFloat(this.objectTransform.m20())
                .putFloat(this.objectTransform.m21())
                .putFloat(this.objectTransform.m22())
                .putFloat(this.objectTransform.m23())
                .putFloat(this.objectTransform.m30())
                .putFloat(this.objectTransform.m31())
                .putFloat(this.objectTransform.m32())
                .putFloat(this.objectTransform.m33())
                .putFloat(this.colorR)
                .putFloat(this.colorG)
                .putFloat(this.colorB)
                .putFloat(this.colorA)
                .putInt(this.blockLight)
                .putInt(this.skyLight)
                // padding up to the 16-byte struct alignment
                .putLong(0L);
    }
}
