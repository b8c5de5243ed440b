// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.queue.GraphicsQueue (not rebuilt): only what CalnoTix calls.
package net.calnotix.vulkan.queue;

import org.lwjgl.vulkan.VkQueue;

public class GraphicsQueue extends Queue {
    public GraphicsQueue(VkQueue queue, int familyIndex) {
        super(queue, familyIndex);
    }
}
