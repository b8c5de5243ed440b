// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.ChunkArea (not rebuilt): only what CalnoTix calls.
package net.calnotix.render.chunk;

import net.calnotix.render.chunk.buffer.DrawBuffers;
import org.joml.Vector3i;

public class ChunkArea {
    public final int index;
    private final Vector3i position;
    private final DrawBuffers drawBuffers;

    public ChunkArea(int index, Vector3i position) {
        this.index = index;
        this.position = position;
        this.drawBuffers = new DrawBuffers(position);
    }

    public Vector3i getPosition() {
        return position;
    }

    public DrawBuffers getDrawBuffers() {
        return drawBuffers;
    }
}
