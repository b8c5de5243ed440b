package net.calnotix.compat.blaze3d.textures;

/**
 * A texture of the render device, as the 1.21 blaze3d API names it; the device backend decides
 * what it holds.
 */
public abstract class GpuTexture {
}
