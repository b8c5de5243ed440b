/*
 * Overwrites Screenshot.takeScreenshot so every screenshot image comes from ScreenshotUtil for the
 * given render target instead of the vanilla body.
 */
package net.calnotix.mixin.util;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Screenshot;
import net.calnotix.vulkan.util.ScreenshotUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(Screenshot.class)
public class ScreenshotMixin {

    @Overwrite
    public static NativeImage takeScreenshot(RenderTarget renderTarget) {
        return ScreenshotUtil.takeScreenshot(renderTarget);
    }
}
