// Stand-in for Minecraft 1.20.1's net.minecraft.client.Screenshot (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {

    public static NativeImage takeScreenshot(RenderTarget renderTarget) {
        return new NativeImage(renderTarget.width, renderTarget.height, false);
    }
}
