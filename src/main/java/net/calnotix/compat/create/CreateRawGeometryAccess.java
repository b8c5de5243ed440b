/*
 * Reads a Catnip shade-separating super byte buffer through reflection and turns it into packed
 * vertex bytes plus per-object transform, color and light. create() resolves the two classes and
 * all members once. snapshotGeometry packs the template's vertices into a per-thread direct
 * buffer, and snapshotDynamicState combines the caller's pose with the buffer's own transform
 * stack; snapshot joins the two. Each reader first checks supports and supportsStaticState,
 * returning null for other buffer types and for buffers that disable diffuse, use level light or
 * carry a sprite shift function. All geometry from one thread shares a single buffer, so a
 * snapshot must be consumed before that thread packs again.
 */
package net.calnotix.compat.create;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

/** Reflective reader for Catnip's ShadeSeparatingSuperByteBuffer and its TemplateMesh. */
final class CreateRawGeometryAccess {
    // Ints per TemplateMesh vertex.
    private static final int TEMPLATE_STRIDE = 9;
    // Bytes per packed output vertex.
    private static final int BLOCK_STRIDE = 32;

    private final Class<?> shadedSbbClass;
    private final Field templateField;
    private final Field shadeSwapVerticesField;
    private final Field templateDataField;
    private final Method vertexCountMethod;
    private final Method transformsMethod;
    private final Method resetMethod;
    private final Field redField;
    private final Field greenField;
    private final Field blueField;
    private final Field alphaField;
    private final Field disableDiffuseField;
    private final Field hasCustomLightField;
    private final Field packedLightField;
    private final Field useLevelLightField;
    private final Field spriteShiftFuncField;
    /**
     * One reusable direct buffer per thread, replaced only when a larger size is required and
     * never shrunk.
     */
    private final ThreadLocal<ByteBuffer> transientBytes = new ThreadLocal<>();

    private CreateRawGeometryAccess(Class<?> shadedSbbClass, Field templateField,
                                    Field shadeSwapVerticesField, Field templateDataField,
                                    Method vertexCountMethod, Method transformsMethod,
                                    Method resetMethod, Field redField, Field greenField,
                                    Field blueField, Field alphaField,
                                    Field disableDiffuseField, Field hasCustomLightField,
                                    Field packedLightField, Field useLevelLightField,
                                    Field spriteShiftFuncField) {
        this.shadedSbbClass = shadedSbbClass;
        this.templateField = templateField;
        this.shadeSwapVerticesField = shadeSwapVerticesField;
        this.templateDataField = templateDataField;
        this.vertexCountMethod = vertexCountMethod;
        this.transformsMethod = transformsMethod;
        this.resetMethod = resetMethod;
        this.redField = redField;
        this.greenField = greenField;
        this.blueField = blueField;
        this.alphaField = alphaField;
        this.disableDiffuseField = disableDiffuseField;
        this.hasCustomLightField = hasCustomLightField;
        this.packedLightField = packedLightField;
        this.useLevelLightField = useLevelLightField;
        this.spriteShiftFuncField = spriteShiftFuncField;
    }

    /**
     * Fails with a ReflectiveOperationException if any class or member is absent, so a layout
     * mismatch surfaces here rather than during rendering. Classes are loaded without running
     * their static initializers.
     */
    static CreateRawGeometryAccess create() throws ReflectiveOperationException {
        ClassLoader loader = CreateRawGeometryAccess.class.getClassLoader();
        Class<?> sbb = Class.forName(
                "net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer", false, loader);
        Class<?> template = Class.forName(
                "net.createmod.catnip.render.TemplateMesh", false, loader);
        return new CreateRawGeometryAccess(
                sbb,
                field(sbb, "template"),
                field(sbb, "shadeSwapVertices"),
                field(template, "data"),
                template.getMethod("vertexCount"),
                sbb.getMethod("getTransforms"),
                sbb.getMethod("reset"),
                field(sbb, "r"),
                field(sbb, "g"),
                field(sbb, "b"),
                field(sbb, "a"),
                field(sbb, "disableDiffuse"),
                field(sbb, "hasCustomLight"),
                field(sbb, "packedLight"),
                field(sbb, "useLevelLight"),
                field(sbb, "spriteShiftFunc"));
    }

    /**
     * getDeclaredField finds only fields declared on owner itself; setAccessible allows later
     * reads of non-public fields.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Null and instances of any other class are rejected, so every reader and reset become no-ops
     * for them.
     */
    boolean supports(Object superBuffer) {
        return superBuffer != null && shadedSbbClass.isInstance(superBuffer);
    }

    /** Packs the template's vertices into a borrowed thread-local buffer. */
    GeometrySnapshot snapshotGeometry(Object superBuffer) throws ReflectiveOperationException {
        if (!supports(superBuffer) || !supportsStaticState(superBuffer)) return null;

        Object template = templateField.get(superBuffer);
        int[] data = (int[]) templateDataField.get(template);
        int vertexCount = (int) vertexCountMethod.invoke(template);
        if (vertexCount <= 0 || data.length < vertexCount * TEMPLATE_STRIDE) return null;

        int[] shadeSwapVertices = (int[]) shadeSwapVerticesField.get(superBuffer);
        // 4 vertices need 128 bytes. clear then limit keeps writes at offset 0 and inside this
        // geometry even when the shared buffer is larger.
        ByteBuffer bytes = transientBuffer(vertexCount * BLOCK_STRIDE);
        bytes.clear();
        bytes.limit(vertexCount * BLOCK_STRIDE);

        long packingStart = System.nanoTime();
        // Shading starts on and flips at each index listed in shadeSwapVertices; with swaps [2]
        // and 4 vertices, vertices 0 and 1 are shaded and 2 and 3 are not. The index -1 marks the
        // end of the list and never equals a vertex.
        boolean shaded = true;
        int shadeIndex = 0;
        int nextShadeSwapVertex = shadeIndex < shadeSwapVertices.length
                ? shadeSwapVertices[shadeIndex] : -1;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            if (vertex == nextShadeSwapVertex) {
                shaded = !shaded;
                nextShadeSwapVertex = ++shadeIndex < shadeSwapVertices.length
                        ? shadeSwapVertices[shadeIndex] : -1;
            }

            // Each vertex becomes eight 4-byte values, 32 bytes in all: words 0 to 5 in order,
            // then word 7, then word 8 with the shade bits.
            int source = vertex * TEMPLATE_STRIDE;
            bytes.putFloat(Float.intBitsToFloat(data[source]));
            bytes.putFloat(Float.intBitsToFloat(data[source + 1]));
            bytes.putFloat(Float.intBitsToFloat(data[source + 2]));
            bytes.putInt(data[source + 3]);
            bytes.putFloat(Float.intBitsToFloat(data[source + 4]));
            bytes.putFloat(Float.intBitsToFloat(data[source + 5]));
            bytes.putInt(data[source + 7]); // Word 6 is skipped.
            // Keeps the low 24 bits of word 8; the top byte carries the shade flag.
            bytes.putInt(data[source + 8] & 0x00FF_FFFF | (shaded ? 0x7F00_0000 : 0));
        }
        // After flip, position is 0 and limit equals vertexCount * 32, so byteCount reports
        // exactly the packed size.
        bytes.flip();
        // The packing time covers only the loop, not the reflective reads before it.
        return new GeometrySnapshot(bytes, vertexCount, template,
                System.nanoTime() - packingStart);
    }

    /** Reads the template identity and vertex count without packing. */
    GeometryReference geometryReference(Object superBuffer) throws ReflectiveOperationException {
        if (!supports(superBuffer) || !supportsStaticState(superBuffer)) return null;
        Object template = templateField.get(superBuffer);
        int vertexCount = (int) vertexCountMethod.invoke(template);
        int[] data = (int[]) templateDataField.get(template);
        if (vertexCount <= 0 || data.length < vertexCount * TEMPLATE_STRIDE) return null;
        return new GeometryReference(template, vertexCount);
    }

    /**
     * The matrix is the input pose multiplied by the top of the buffer's own stack; a null pose or
     * an unsupported buffer gives null.
     */
    DynamicState snapshotDynamicState(Object superBuffer, PoseStack inputPose)
            throws ReflectiveOperationException {
        if (!supports(superBuffer) || !supportsStaticState(superBuffer) || inputPose == null) {
            return null;
        }

        PoseStack transforms = (PoseStack) transformsMethod.invoke(superBuffer);
        // Input pose first, then the buffer's own transform stack.
        Matrix4f objectTransform = new Matrix4f(inputPose.last().pose())
                .mul(transforms.last().pose());
        boolean customLight = Boolean.TRUE.equals(hasCustomLightField.get(superBuffer));
        // Without custom light the packed light is 0.
        int packedLight = customLight ? (int) packedLightField.get(superBuffer) : 0;
        // The color fields are unboxed as float, so a field of any other type fails with a
        // ClassCastException.
        return new DynamicState(objectTransform, (float) redField.get(superBuffer),
                (float) greenField.get(superBuffer), (float) blueField.get(superBuffer),
                (float) alphaField.get(superBuffer), packedLight,
                !Boolean.TRUE.equals(disableDiffuseField.get(superBuffer)));
    }

    /**
     * Geometry is packed before the dynamic state is read; if either part is null the result is
     * null, even though the buffer may already hold new bytes.
     */
    Snapshot snapshot(Object superBuffer, PoseStack inputPose)
            throws ReflectiveOperationException {
        GeometrySnapshot geometry = snapshotGeometry(superBuffer);
        DynamicState dynamic = snapshotDynamicState(superBuffer, inputPose);
        if (geometry == null || dynamic == null) return null;
        return new Snapshot(geometry.bytes(), geometry.vertexCount(), geometry.geometryIdentity(),
                dynamic.objectTransform(), dynamic.colorR(), dynamic.colorG(), dynamic.colorB(),
                dynamic.colorA(), dynamic.packedLight(), dynamic.diffuseEnabled(),
                geometry.packingNanos());
    }

    /**
     * Together these three conditions define the static state this reader can reproduce; any one
     * of them failing makes every snapshot method return null.
     */
    private boolean supportsStaticState(Object superBuffer) throws ReflectiveOperationException {
        return !Boolean.TRUE.equals(disableDiffuseField.get(superBuffer))
                && !Boolean.TRUE.equals(useLevelLightField.get(superBuffer))
                && spriteShiftFuncField.get(superBuffer) == null;
    }
    /**
     * Invokes the buffer's own reset only for supported types.
     */
    void reset(Object superBuffer) throws ReflectiveOperationException {
        if (supports(superBuffer)) {
            resetMethod.invoke(superBuffer);
        }
    }

    private ByteBuffer transientBuffer(int required) {
        ByteBuffer buffer = transientBytes.get();
        if (buffer == null || buffer.capacity() < required) {
            buffer = ByteBuffer.allocateDirect(required).order(ByteOrder.nativeOrder());
            transientBytes.set(buffer);
        }
        return buffer;
    }

    /** The byte buffer is borrowed and must be consumed before producing its next geometry. */
    record Snapshot(ByteBuffer bytes, int vertexCount, Object geometryIdentity,
                    Matrix4f objectTransform, float colorR, float colorG, float colorB,
                    float colorA, int packedLight, boolean diffuseEnabled, long packingNanos) {
        /**
         * Counts the bytes not yet read, which is vertexCount * 32 until a consumer advances the
         * position.
         */
        int byteCount() {
            return bytes.remaining();
        }
    }

    /** Packed geometry plus its measured packing cost; dynamic state is read separately. */
    record GeometrySnapshot(ByteBuffer bytes, int vertexCount, Object geometryIdentity,
                            long packingNanos) {
        int byteCount() {
            return bytes.remaining();
        }
    }

    /** Template identity and vertex count. */
    record GeometryReference(Object geometryIdentity, int vertexCount) {}

    /** Per-object transform, color and light state. */
    record DynamicState(Matrix4f objectTransform, float colorR, float colorG, float colorB,
                        float colorA, int packedLight, boolean diffuseEnabled) {}
}
