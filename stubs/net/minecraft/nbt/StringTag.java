// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.StringTag (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    public String getAsString() {
        return data;
    }
}
