// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.layout.Uniform (not rebuilt): only what CalnoTix calls.
// One field of a uniform buffer; size and offset count 4-byte units.
package net.calnotix.vulkan.shader.layout;

public class Uniform {
    private final String name;
    private final int offset;
    private final int size;

    public Uniform(String name, int offset, int size) {
        this.name = name;
        this.offset = offset;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }
}
