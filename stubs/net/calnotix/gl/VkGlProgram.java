// Stand-in for the Vulkan renderer core's net.calnotix.gl.VkGlProgram (not rebuilt): only what CalnoTix calls.
// GL programs are never created here, so no program is bound.
package net.calnotix.gl;

import net.calnotix.vulkan.shader.Pipeline;

public class VkGlProgram {
    public static VkGlProgram getBoundProgram() {
        return null;
    }

    public Pipeline getPipeline() {
        return null;
    }
}
