// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {

    public static void reset() {
    }

    public static void drawWithShader(BufferBuilder.RenderedBuffer renderedBuffer) {
    }

    public static void draw(BufferBuilder.RenderedBuffer renderedBuffer) {
    }
}
