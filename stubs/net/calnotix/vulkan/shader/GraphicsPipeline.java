// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.GraphicsPipeline (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.shader;

import net.calnotix.vulkan.shader.layout.PushConstants;

public class GraphicsPipeline extends Pipeline {
    public GraphicsPipeline(String name) {
        super(name);
        PIPELINES.add(this);
    }

    @Override
    public void cleanUp() {
        PIPELINES.remove(this);
    }

    /** Plain: nothing is in flight, so the pipeline is cleaned up at once. */
    public void scheduleCleanUp() {
        this.cleanUp();
    }

    /** The config's push-constant block, or null when it has none. */
    public PushConstants getPushConstants() {
        return this.pushConstants;
    }
}
