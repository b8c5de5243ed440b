// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.memory.MemoryType (not rebuilt): only what CalnoTix calls.
// Which memory a buffer asks VMA for, and whether it stays mapped.
package net.calnotix.vulkan.memory;

public class MemoryType {
    public enum Type {
        DEVICE_LOCAL,
        HOST_LOCAL
    }

    private final Type type;
    private final int requiredFlags;
    private final boolean mapped;

    MemoryType(Type type, int requiredFlags, boolean mapped) {
        this.type = type;
        this.requiredFlags = requiredFlags;
        this.mapped = mapped;
    }

    public Type getType() {
        return this.type;
    }

    public int requiredFlags() {
        return this.requiredFlags;
    }

    public boolean mappable() {
        return this.mapped;
    }
}
