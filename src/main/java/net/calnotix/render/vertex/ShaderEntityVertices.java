/*
 * Defines widened vertex layouts and converts packed entity or block vertex data to match them.
 * expand copies each source vertex into a slot 12 bytes wider. Then, for each independent triangle
 * or quad, it derives a tangent from the first three vertices' positions and texture coordinates,
 * a handedness sign from each normal, and the average texture coordinate, and writes these into
 * the added bytes of every vertex in that primitive. The returned buffer is newly allocated
 * off-heap memory that the caller owns; extended reports whether a format is one of the two
 * widened layouts.
 */
package net.calnotix.render.vertex;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.calnotix.render.vertex.format.I32_SNorm;

import org.lwjgl.system.MemoryUtil;

public final class ShaderEntityVertices {
    public static final int STRIDE = 48;
    public static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.ELEMENT_POSITION)
            .put("Color", DefaultVertexFormat.ELEMENT_COLOR)
            .put("UV0", DefaultVertexFormat.ELEMENT_UV0)
            .put("UV1", DefaultVertexFormat.ELEMENT_UV1)
            .put("UV2", DefaultVertexFormat.ELEMENT_UV2)
            .put("Normal", DefaultVertexFormat.ELEMENT_NORMAL)
            .put("Padding", DefaultVertexFormat.ELEMENT_PADDING)
            .put("mc_midTexCoord", new VertexFormatElement(3, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2))
            .put("at_tangent", CustomVertexFormat.ELEMENT_TANGENT)
            .build());
    public static final VertexFormat BLOCK_FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.ELEMENT_POSITION)
            .put("Color", DefaultVertexFormat.ELEMENT_COLOR)
            .put("UV0", DefaultVertexFormat.ELEMENT_UV0)
            .put("UV2", DefaultVertexFormat.ELEMENT_UV2)
            .put("Normal", DefaultVertexFormat.ELEMENT_NORMAL)
            .put("Padding", DefaultVertexFormat.ELEMENT_PADDING)
            .put("mc_midTexCoord", new VertexFormatElement(3, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2))
            .put("at_tangent", CustomVertexFormat.ELEMENT_TANGENT)
            .build());

    /**
     * Compares by identity, so only these two instances count as widened, not an equal format
     * built elsewhere.
     */
    public static boolean extended(VertexFormat format) {
        return format == FORMAT || format == BLOCK_FORMAT;
    }

    private ShaderEntityVertices() {}

    /**
     * Treats the input as entity vertices.
     */
    public static ByteBuffer expand(ByteBuffer input, VertexFormat.Mode mode, int vertices) {
        return expand(input, mode, vertices, DefaultVertexFormat.NEW_ENTITY);
    }

    public static ByteBuffer expand(ByteBuffer input, VertexFormat.Mode mode, int vertices, VertexFormat sourceFormat) {
        if (sourceFormat != DefaultVertexFormat.NEW_ENTITY && sourceFormat != DefaultVertexFormat.BLOCK)
            throw new IllegalArgumentException("Unsupported tangent source format");
        int sourceStride = sourceFormat.getVertexSize();
        // The 12 added bytes hold mid U, mid V and one packed tangent int, in that order.
        int targetStride = sourceStride + 12;
        // Strips and fans share vertices between primitives, so only modes where each primitive
        // owns its own vertices can get one tangent per primitive.
        final int primitive = switch (mode) {
            case QUADS -> 4;
            case TRIANGLES -> 3;
            default -> throw new IllegalArgumentException("Tangent attributes require independent triangles/quads: " + mode);
        };
        // For example, 6 vertices in QUADS mode fail because 6 % 4 is 2.
        if (vertices % primitive != 0 || input.remaining() < vertices * sourceStride)
            throw new IllegalArgumentException("Incomplete entity primitives");
        // The duplicate leaves the caller's position, limit and byte order untouched, and every
        // read is native-order.
        ByteBuffer sourceView = input.duplicate().order(ByteOrder.nativeOrder());
        // Absolute get calls ignore position, so every source offset adds this base.
        int base = sourceView.position();
        // multiplyExact throws on int overflow instead of allocating a wrongly sized buffer.
        ByteBuffer output = MemoryUtil.memAlloc(Math.multiplyExact(vertices, targetStride));
        try {
            for (int vertex = 0; vertex < vertices; vertex++) {
                // Copies in 4-byte words, which relies on the source stride being a multiple of 4.
                for (int offset = 0; offset < sourceStride; offset += 4)
                    output.putInt(vertex * targetStride + offset, sourceView.getInt(base + vertex * sourceStride + offset));
            }
            // Only vertices 0, 1 and 2 of each primitive set the tangent; a quad's fourth vertex
            // receives the same values.
            for (int vertex = 0; vertex < vertices; vertex += primitive) {
                int primitiveStart = base + vertex * sourceStride;
                // UV0 sits at byte offsets 16 and 20; these are the texture-space edges from
                // vertex 0 to vertices 1 and 2.
                float du1 = sourceView.getFloat(primitiveStart + sourceStride + 16) - sourceView.getFloat(primitiveStart + 16);
                float dv1 = sourceView.getFloat(primitiveStart + sourceStride + 20) - sourceView.getFloat(primitiveStart + 20);
                float du2 = sourceView.getFloat(primitiveStart + sourceStride * 2 + 16) - sourceView.getFloat(primitiveStart + 16);
                float dv2 = sourceView.getFloat(primitiveStart + sourceStride * 2 + 20) - sourceView.getFloat(primitiveStart + 20);
                // r is the inverse of the UV determinant; degenerate UVs give zero, and r falls
                // back to 1 so nothing is divided by zero.
                float r = du1 * dv2 - du2 * dv1;
                if (r == 0.0F) r = 1.0F; else r = 1.0F / r;
                // Position edges from vertex 0, using the floats at offsets 0, 4 and 8.
                float x1 = sourceView.getFloat(primitiveStart + sourceStride) - sourceView.getFloat(primitiveStart);
                float y1 = sourceView.getFloat(primitiveStart + sourceStride + 4) - sourceView.getFloat(primitiveStart + 4);
                float z1 = sourceView.getFloat(primitiveStart + sourceStride + 8) - sourceView.getFloat(primitiveStart + 8);
                float x2 = sourceView.getFloat(primitiveStart + sourceStride * 2) - sourceView.getFloat(primitiveStart);
                float y2 = sourceView.getFloat(primitiveStart + sourceStride * 2 + 4) - sourceView.getFloat(primitiveStart + 4);
                float z2 = sourceView.getFloat(primitiveStart + sourceStride * 2 + 8) - sourceView.getFloat(primitiveStart + 8);
                // Worked case: du1 = 1, dv1 = 0, du2 = 0, dv2 = 1 gives r = 1 and a tangent equal
                // to the first position edge.
                float tx = r * (dv2 * x1 - dv1 * x2);
                float ty = r * (dv2 * y1 - dv1 * y2);
                float tz = r * (dv2 * z1 - dv1 * z2);
                float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
                // A zero-length tangent is left as zeros rather than divided.
                if (length != 0.0F) { tx /= length; ty /= length; tz /= length; }
                // The bitangent stays unnormalized because only the sign of its dot product is
                // used.
                float bx = r * (-du2 * x1 + du1 * x2);
                float by = r * (-du2 * y1 + du1 * y2);
                float bz = r * (-du2 * z1 + du1 * z2);
                // For a quad with UVs (0,0), (1,0), (1,1), (0,1), the averages come out as 0.5 and
                // 0.5.
                float midU = 0.0F, midV = 0.0F;
                for (int i = 0; i < primitive; i++) {
                    midU += sourceView.getFloat(primitiveStart + i * sourceStride + 16);
                    midV += sourceView.getFloat(primitiveStart + i * sourceStride + 20);
                }
                for (int i = 0; i < primitive; i++) {
                    // The normal is read from the last 4 bytes of each source vertex, as signed x,
                    // y and z bytes.
                    int normalOffset = primitiveStart + i * sourceStride + sourceStride - 4;
                    int packed = sourceView.getInt(normalOffset);
                    float nx = (byte) packed / 127.0F;
                    float ny = (byte) (packed >>> 8) / 127.0F;
                    float nz = (byte) (packed >>> 16) / 127.0F;
                    // This is the tangent crossed with the normal; a bitangent pointing against it
                    // marks mirrored texture mapping.
                    float crossX = ty * nz - tz * ny;
                    float crossY = tz * nx - tx * nz;
                    float crossZ = tx * ny - ty * nx;
                    int sign = bx * crossX + by * crossY + bz * crossZ < 0.0F ? -127 : 127;
                    int outputOffset = (vertex + i) * targetStride;
                    output.putFloat(outputOffset + sourceStride, midU / primitive);
                    output.putFloat(outputOffset + sourceStride + 4, midV / primitive);
                    // The handedness byte goes into bits 24 to 31, with -127 stored as 0x81.
                    output.putInt(outputOffset + sourceStride + 8, I32_SNorm.packNormal(tx, ty, tz) | ((sign & 0xFF) << 24));
                }
            }
            // Only absolute puts were used, so the buffer's position is still 0 and it can be read
            // from the start.
            return output;
        } catch (Throwable t) {
            MemoryUtil.memFree(output);
            throw t;
        }
    }
}
