// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.buffer.BufferSlice (not rebuilt): only what CalnoTix calls.
// A range of a buffer that a descriptor points at.
package net.calnotix.vulkan.memory.buffer;

public class BufferSlice {
    private final Buffer buffer;
    private final long offset;
    private final long size;

    public BufferSlice(Buffer buffer, long offset, long size) {
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public long getOffset() {
        return offset;
    }

    public long getSize() {
        return size;
    }
}
