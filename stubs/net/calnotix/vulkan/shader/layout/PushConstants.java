// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.layout.PushConstants (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.shader.layout;

import java.util.List;

public class PushConstants {
    private final int size;
    private final List<Object> uniforms;

    public PushConstants(int size, List<Object> uniforms) {
        this.size = size;
        this.uniforms = uniforms;
    }

    public int getSize() {
        return this.size;
    }

    public List<Object> getUniforms() {
        return this.uniforms;
    }
}
