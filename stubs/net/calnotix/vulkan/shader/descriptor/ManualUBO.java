// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.descriptor.ManualUBO (not rebuilt): only what CalnoTix calls.
// A uniform block whose data its owner writes itself; carried by pipelines, nothing reads it here.
package net.calnotix.vulkan.shader.descriptor;

public class ManualUBO extends UBO {
    public ManualUBO(int binding) {
        super(binding);
    }
}
