// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.layout.Uniform (not rebuilt): only what CalnoTix calls.
// One field of a uniform buffer; size and offset count 4-byte units.
package net.calnotix.vulkan.shader.layout;

import java.util.function.Supplier;
import net.calnotix.vulkan.util.MappedBuffer;

public class Uniform {
    private final String name;
    private final int offset;
    private final int size;
    private Supplier<MappedBuffer> supplier;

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

    /** Where the uniform's data is read from each frame. */
    public void setSupplier(Supplier<MappedBuffer> supplier) {
        this.supplier = supplier;
    }

    /** A uniform as declared in a shader config, before it is laid out. */
    public static class Info {
        public final String type;
        public final String name;

        public Info(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }
}
