// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.nbt;

import java.nio.file.Files;
import java.io.IOException;
import java.io.File;
public class NbtIo {

    /** Writes the tag's text form; the host writes gzipped binary NBT. */
    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        Files.writeString(file.toPath(), String.valueOf(tag));
    }
}
