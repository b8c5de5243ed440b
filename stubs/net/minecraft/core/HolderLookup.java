// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderLookup (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
}
