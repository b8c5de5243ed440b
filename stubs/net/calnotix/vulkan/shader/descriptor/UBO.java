// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.descriptor.UBO (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.shader.descriptor;

import java.util.ArrayList;
import java.util.List;
import net.calnotix.vulkan.memory.buffer.BufferSlice;
import net.calnotix.vulkan.shader.layout.Uniform;

import static org.lwjgl.vulkan.VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;

public class UBO {
    public final int binding;
    private boolean useGlobalBuffer;

    public UBO(int binding) {
        this.binding = binding;
    }

    public void setUseGlobalBuffer(boolean useGlobalBuffer) {
        this.useGlobalBuffer = useGlobalBuffer;
    }

    public boolean useGlobalBuffer() {
        return this.useGlobalBuffer;
    }

    public String name = "";
    private int size;
    private final List<Uniform> uniforms = new ArrayList<>();
    private BufferSlice bufferSlice;

    public int getBinding() {
        return this.binding;
    }

    public int getType() {
        return VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
    }

    /** In bytes. */
    public int getSize() {
        return this.size;
    }

    public List<Uniform> getUniforms() {
        return this.uniforms;
    }

    /** Where the buffer was last uploaded; null before the first upload. */
    public BufferSlice getBufferSlice() {
        return this.bufferSlice;
    }
}
