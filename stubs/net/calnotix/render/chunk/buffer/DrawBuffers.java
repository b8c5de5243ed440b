// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.buffer.DrawBuffers (not rebuilt): only what CalnoTix calls.
// The vertex and index buffers of one chunk area; nothing is uploaded here.
package net.calnotix.render.chunk.buffer;

import java.util.EnumMap;
import java.util.Map;
import net.calnotix.render.vertex.TerrainRenderType;
import net.calnotix.vulkan.memory.buffer.Buffer;
import org.joml.Vector3i;

public class DrawBuffers {
    public static final int POS_OFFSET = 4;
    public static final int UNDEFINED_FACING_IDX = 6;

    private final Vector3i position;
    private final Map<TerrainRenderType, AreaBuffer> areaBuffers = new EnumMap<>(TerrainRenderType.class);
    private Buffer indexBuffer;

    public DrawBuffers(Vector3i position) {
        this.position = position;
    }

    public Vector3i getPositionForProbe() {
        return position;
    }

    public Buffer getIndexBuffer() {
        return indexBuffer;
    }

    public AreaBuffer getAreaBuffer(TerrainRenderType layer) {
        return areaBuffers.get(layer);
    }

    /** Where a section's layer sits in its area's buffers; -1 offsets mean not uploaded. */
    public static class DrawParameters {
        int indexCount;
        int firstIndex = -1;
        int vertexOffset = -1;
        int baseInstance;

        public int getIndexCount() {
            return indexCount;
        }

        public int getFirstIndex() {
            return firstIndex;
        }

        public int getVertexOffset() {
            return vertexOffset;
        }

        public int getBaseInstance() {
            return baseInstance;
        }
    }
}
