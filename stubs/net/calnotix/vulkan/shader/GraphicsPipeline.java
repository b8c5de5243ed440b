// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.GraphicsPipeline (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.shader;

import java.util.List;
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

    public PushConstants getPushConstants() {
        return new PushConstants(0, List.of());
    }
}
