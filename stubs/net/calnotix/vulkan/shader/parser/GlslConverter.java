// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.parser.GlslConverter (not rebuilt): only what CalnoTix calls.
// Plain: the GLSL sources are kept as given; no uniform block or sampler is extracted.
package net.calnotix.vulkan.shader.parser;

import java.util.List;
import net.calnotix.vulkan.shader.descriptor.ImageDescriptor;
import net.calnotix.vulkan.shader.descriptor.UBO;

public class GlslConverter {
    private String vshConverted;
    private String fshConverted;
    private final UBO ubo = new UBO(0);

    public void process(String vertexShader, String fragmentShader) {
        this.vshConverted = vertexShader;
        this.fshConverted = fragmentShader;
    }

    public UBO getUBO() {
        return this.ubo;
    }

    public List<ImageDescriptor> getSamplerList() {
        return List.of();
    }

    public String getVshConverted() {
        return this.vshConverted;
    }

    public String getFshConverted() {
        return this.fshConverted;
    }
}
