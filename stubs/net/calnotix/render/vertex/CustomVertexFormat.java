// Stand-in for the Vulkan renderer core's net.calnotix.render.vertex.CustomVertexFormat (not rebuilt): only what CalnoTix calls.
package net.calnotix.render.vertex;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

public final class CustomVertexFormat {
    public static final VertexFormatElement ELEMENT_TANGENT = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.GENERIC, 4);

    /**
     * 24 bytes, as VertexBuilder.CompressedVertexBuilder writes them.
     */
    public static final VertexFormat COMPRESSED_TERRAIN = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", new VertexFormatElement(0, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.POSITION, 3))
            .put("Material", new VertexFormatElement(0, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.GENERIC, 1))
            .put("Color", DefaultVertexFormat.ELEMENT_COLOR)
            .put("UV0", new VertexFormatElement(0, VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.UV, 2))
            .put("UV2", DefaultVertexFormat.ELEMENT_UV2)
            .put("Normal", new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.NORMAL, 4))
            .build());

    public static final VertexFormat NONE = new VertexFormat(ImmutableMap.of());

    private CustomVertexFormat() {
    }
}
