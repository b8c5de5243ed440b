// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.TextureUtil (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int maxLevel, int width, int height) {
    }
}
