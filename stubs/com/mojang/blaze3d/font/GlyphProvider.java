// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.font.GlyphProvider (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.font;

public interface GlyphProvider extends AutoCloseable {
    @Override
    default void close() {
    }
}
