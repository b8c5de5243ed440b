// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.buffer.VertexBuffer (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.memory.buffer;

import net.calnotix.vulkan.memory.MemoryType;

import static org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_TRANSFER_DST_BIT;
import static org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_VERTEX_BUFFER_BIT;

public class VertexBuffer extends Buffer {
    public VertexBuffer(int size, MemoryType type) {
        super(VK_BUFFER_USAGE_VERTEX_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT, type);
        this.createBuffer(size);
    }
}
