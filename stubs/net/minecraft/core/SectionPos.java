// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int blockCoord) {
        return blockCoord >> 4;
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
}
