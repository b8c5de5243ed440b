// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.buffer.UniformBuffer (not rebuilt): only what CalnoTix calls.
// The per-frame uniform buffer that descriptor sets bind; host memory.
package net.calnotix.vulkan.memory.buffer;

import net.calnotix.vulkan.memory.MemoryTypes;

import static org.lwjgl.vulkan.VK10.VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT;

public class UniformBuffer extends Buffer {
    public UniformBuffer(int size) {
        super(VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT, MemoryTypes.HOST_MEM);
        this.createBuffer(size);
    }
}
