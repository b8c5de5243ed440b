// Stand-in for the Vulkan renderer core's net.calnotix.render.chunk.buffer.AreaBuffer (not rebuilt): only what CalnoTix calls.
package net.calnotix.render.chunk.buffer;

public class AreaBuffer {
    private long id;

    public long getId() {
        return id;
    }
}
