/*
 * Holds one object's transform, RGBA color and packed light and writes them as an 88-byte payload:
 * a 64-byte matrix, 16 bytes of color, then 8 bytes of scaled block and sky light. The constructor
 * and the objectTransform getter both copy the matrix, so callers never share the stored instance.
 * writeToThreadLocal reuses one direct buffer per thread, allocated on that thread's first use and
 * counted by the perf probe.
 */
package net.calnotix.compat.create;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.LightTexture;
import net.calnotix.dev.CreateFallbackPerfProbe;

import org.joml.Matrix4f;

/**
 * Per-object dynamic state written in a fixed 88-byte layout.
 */
public final class DynamicObjectDrawData {
    public static final int OBJECT_TRANSFORM_OFFSET = 0;
    public static final int OBJECT_TRANSFORM_SIZE = 64;
    public static final int INSTANCE_COLOR_OFFSET = 64;
    public static final int INSTANCE_COLOR_SIZE = 16;
    public static final int INSTANCE_LIGHT_OFFSET = 80;
    public static final int INSTANCE_LIGHT_SIZE = 8;
    /**
     * 64 + 16 + 8 = 88, and each offset is the sum of the sizes before it.
     */
    public static final int CONTRACT_SIZE = 88;

    private final Matrix4f objectTransform;
    private final float colorR;
    private final float colorG;
    private final float colorB;
    private final float colorA;
    private final int packedLight;

    public DynamicObjectDrawData(Matrix4f objectTransform, float colorR, float colorG,
                                 float colorB, float colorA, int packedLight) {
        this.objectTransform = new Matrix4f(objectTransform);
        this.colorR = colorR;
        this.colorG = colorG;
        this.colorB = colorB;
        this.colorA = colorA;
        this.packedLight = packedLight;
    }

    public static int contractSize() {
        return CONTRACT_SIZE;
    }

    /**
     * A block level of 15 becomes 240, and level 0 stays 0; skyLight scales the same way.
     */
    public static int blockLight(int packedLight) {
        // Scales the 0..15 light level by 16.
        return LightTexture.block(packedLight) << 4;
    }

    public static int skyLight(int packedLight) {
        return LightTexture.sky(packedLight) << 4;
    }

    public Matrix4f objectTransform() {
        return new Matrix4f(objectTransform);
    }

    public float colorR() {
        return colorR;
    }

    public float colorG() {
        return colorG;
    }

    public float colorB() {
        return colorB;
    }

    public float colorA() {
        return colorA;
    }

    public int packedLight() {
        return packedLight;
    }

    /**
     * The buffer is created lazily once per thread, and that allocation is reported to the perf
     * probe.
     */
    private static final ThreadLocal<ByteBuffer> THREAD_LOCAL_PAYLOAD = ThreadLocal.withInitial(() -> {
        CreateFallbackPerfProbe.pushPayloadBufferAllocation();
        return ByteBuffer.allocateDirect(CONTRACT_SIZE).order(ByteOrder.nativeOrder());
    });

    /** Writes the payload into the target in native order and rewinds it for reading. */
    public ByteBuffer writeTo(ByteBuffer target) {
        // Throws for null or for a capacity below 88 bytes. The method then changes the target's
        // byte order, position and limit, so any earlier contents or cursor of the target are
        // discarded.
        if (target == null || target.capacity() < CONTRACT_SIZE) {
            throw new IllegalArgumentException(
                    "dynamic object payload requires " + CONTRACT_SIZE + " bytes");
        }
        target.order(ByteOrder.nativeOrder());
        target.clear();
        // JOML's mXY names column X and row Y, so the 16 floats are written in column-major order.
        target.putFloat(objectTransform.m00()).putFloat(objectTransform.m01())
                .putFloat(objectTransform.m02()).putFloat(objectTransform.m03())
                .putFloat(objectTransform.m10()).putFloat(objectTransform.m11())
                .putFloat(objectTransform.m12()).putFloat(objectTransform.m13())
                .putFloat(objectTransform.m20()).putFloat(objectTransform.m21())
                .putFloat(objectTransform.m22()).putFloat(objectTransform.m23())
                .putFloat(objectTransform.m30()).putFloat(objectTransform.m31())
                .putFloat(objectTransform.m32()).putFloat(objectTransform.m33());
        // Pins color at its offset; the light ints then follow at 80.
        target.position(INSTANCE_COLOR_OFFSET);
        target.putFloat(colorR).putFloat(colorG).putFloat(colorB).putFloat(colorA);
        target.putInt(blockLight(packedLight)).putInt(skyLight(packedLight));
        // A limit of 88 with position 0 lets a reader see exactly the payload even in a larger
        // target.
        target.limit(CONTRACT_SIZE).position(0);
        CreateFallbackPerfProbe.pushPayloadWrite();
        return target;
    }

    /**
     * The returned buffer is shared per thread and is overwritten by that thread's next call.
     */
    public ByteBuffer writeToThreadLocal() {
        return writeTo(THREAD_LOCAL_PAYLOAD.get());
    }
}
