// Stand-in for the Vulkan renderer core's net.calnotix.gl.VkGlBuffer (not rebuilt): only what CalnoTix calls.
// GL buffer names over a table; the data is kept on the CPU.
package net.calnotix.gl;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.calnotix.vulkan.VRenderSystem;
import org.lwjgl.opengl.GL15;

import java.nio.ByteBuffer;

public class VkGlBuffer {
    private static final Int2ObjectOpenHashMap<VkGlBuffer> BUFFERS = new Int2ObjectOpenHashMap<>();
    /** Target to bound name. */
    private static final Int2IntOpenHashMap BOUND = new Int2IntOpenHashMap();
    private static int nextId = 1;

    private ByteBuffer data;

    public static int glGenBuffers() {
        int id = nextId++;
        BUFFERS.put(id, new VkGlBuffer());
        return id;
    }

    public static VkGlBuffer getBuffer(int id) {
        return BUFFERS.get(id);
    }

    public static void glBindBuffer(int target, int id) {
        BOUND.put(target, id);
        if (target == GL15.GL_ARRAY_BUFFER) VRenderSystem.getCompatState().bindArrayBuffer(id);
        if (target == GL15.GL_ELEMENT_ARRAY_BUFFER) VRenderSystem.getCompatState().bindElementArrayBuffer(id);
    }

    public static void glDeleteBuffers(int id) {
        if (BUFFERS.remove(id) == null) return;
        for (int target : BOUND.keySet().toIntArray()) {
            if (BOUND.get(target) == id) glBindBuffer(target, 0);
        }
    }

    /** Reallocates the buffer bound to target to size zeroed bytes. */
    public static void glBufferData(int target, long size, int usage) {
        VkGlBuffer buffer = BUFFERS.get(BOUND.get(target));
        if (buffer != null) buffer.data = ByteBuffer.allocate((int) size);
    }

    public static void glBufferData(int target, ByteBuffer data, int usage) {
        VkGlBuffer buffer = BUFFERS.get(BOUND.get(target));
        if (buffer != null) buffer.data = ByteBuffer.allocate(data.remaining()).put(data.duplicate()).flip();
    }

    public ByteBuffer getData() {
        return this.data;
    }
}
