package net.calnotix.interfaces;

import net.minecraft.client.renderer.ShaderInstance;
import net.calnotix.vulkan.shader.GraphicsPipeline;

/**
 * Duck interface mixed into ShaderInstance: the Vulkan pipeline built for the shader.
 */
public interface ShaderMixed {

    /**
     * Views a shader instance through this interface; valid once ShaderInstanceM is applied.
     */
    static ShaderMixed of(ShaderInstance shader) {
        return (ShaderMixed) (Object) shader;
    }

    /**
     * The pipeline built at construction, or null when none could be built.
     */
    GraphicsPipeline getPipeline();
}
