// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.buffer.IndexBuffer (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.memory.buffer;

import net.calnotix.vulkan.memory.MemoryType;

import static org.lwjgl.vulkan.VK10.*;

public class IndexBuffer extends Buffer {
    public final IndexType indexType;

    public IndexBuffer(int size, MemoryType type, IndexType indexType) {
        super(VK_BUFFER_USAGE_INDEX_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT, type);
        this.indexType = indexType;
        this.createBuffer(size);
    }

    public enum IndexType {
        UINT16(VK_INDEX_TYPE_UINT16, 2),
        UINT32(VK_INDEX_TYPE_UINT32, 4);

        public final int value;
        public final int size;

        IndexType(int value, int size) {
            this.value = value;
            this.size = size;
        }
    }
}
