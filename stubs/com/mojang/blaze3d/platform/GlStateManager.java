// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.GlStateManager (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {

    public static void _texParameter(int target, int pname, float value) {
    }

    public static void _texParameter(int target, int pname, int value) {
    }

    public static void _clearColor(float red, float green, float blue, float alpha) {
    }

    public static void _clearDepth(double depth) {
    }

    public static int _glGenBuffers() {
        return 0;
    }

    public static int _glGenVertexArrays() {
        return 0;
    }
}
