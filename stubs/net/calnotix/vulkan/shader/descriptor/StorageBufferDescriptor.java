// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.descriptor.StorageBufferDescriptor (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.shader.descriptor;

import net.calnotix.vulkan.memory.buffer.Buffer;
import static org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;

public class StorageBufferDescriptor {
    private final int binding;
    private final Buffer buffer;

    public StorageBufferDescriptor(int binding, Buffer buffer) {
        this.binding = binding;
        this.buffer = buffer;
    }

    public int getBinding() {
        return binding;
    }

    public int getType() {
        return VK_DESCRIPTOR_TYPE_STORAGE_BUFFER;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
