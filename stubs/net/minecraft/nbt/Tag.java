// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.nbt;

public interface Tag {
}
