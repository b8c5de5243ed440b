// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormatElement (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    private final VertexFormatElement.Type type;
    private final VertexFormatElement.Usage usage;
    private final int index;
    private final int count;
    private final int byteSize;

    /**
     * Accepts any index, whereas Minecraft throws IllegalStateException when an element other than
     * a UV has an index other than 0.
     */
    public VertexFormatElement(int index, VertexFormatElement.Type type, VertexFormatElement.Usage usage, int count) {
        this.index = index;
        this.type = type;
        this.usage = usage;
        this.count = count;
        this.byteSize = type.getSize() * count;
    }

    public VertexFormatElement.Type getType() {
        return this.type;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCount() {
        return this.count;
    }

    public int getByteSize() {
        return this.byteSize;
    }

    public enum Type {
        FLOAT(4, "Float", 5126),
        UBYTE(1, "Unsigned Byte", 5121),
        BYTE(1, "Byte", 5120),
        USHORT(2, "Unsigned Short", 5123),
        SHORT(2, "Short", 5122),
        UINT(4, "Unsigned Int", 5125),
        INT(4, "Int", 5124);

        private final int size;
        private final String name;
        private final int glType;

        Type(int size, String name, int glType) {
            this.size = size;
            this.name = name;
            this.glType = glType;
        }

        public int getSize() {
            return this.size;
        }

        public String getName() {
            return this.name;
        }
    }

    public enum Usage {
        POSITION("Position"),
        NORMAL("Normal"),
        COLOR("Vertex Color"),
        UV("UV"),
        PADDING("Padding"),
        GENERIC("Generic");

        private final String name;

        Usage(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }
}
