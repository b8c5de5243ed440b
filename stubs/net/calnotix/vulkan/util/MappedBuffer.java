// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.util.MappedBuffer (not rebuilt): only what CalnoTix calls.
// Host memory read and written by byte offset (uniform data before it is copied to the GPU).
package net.calnotix.vulkan.util;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public class MappedBuffer {
    public final ByteBuffer buffer;
    public final long ptr;

    public MappedBuffer(int size) {
        this.buffer = MemoryUtil.memCalloc(size);
        this.ptr = MemoryUtil.memAddress(this.buffer);
    }

    private MappedBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
        this.ptr = MemoryUtil.memAddress(buffer);
    }

    /** A view over existing memory: writes through either are seen by both. */
    public static MappedBuffer createFromBuffer(ByteBuffer buffer) {
        return new MappedBuffer(buffer);
    }

    public void putFloat(int byteOffset, float value) {
        MemoryUtil.memPutFloat(this.ptr + byteOffset, value);
    }

    public float getFloat(int byteOffset) {
        return MemoryUtil.memGetFloat(this.ptr + byteOffset);
    }
}
