package net.calnotix.interfaces;

import com.mojang.blaze3d.vertex.VertexFormatElement;
import java.util.List;

/**
 * Duck interface mixed into VertexFormat: element offsets and the element list.
 */
public interface VertexFormatMixed {

    /**
     * Byte offset of the element at the given index within one vertex.
     */
    int getOffset(int elementIndex);

    List<VertexFormatElement> getFastList();
}
