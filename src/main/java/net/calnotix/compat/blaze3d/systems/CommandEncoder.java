package net.calnotix.compat.blaze3d.systems;

import net.calnotix.compat.blaze3d.buffers.GpuBuffer;
import net.calnotix.compat.blaze3d.textures.GpuTexture;

/**
 * Records transfer work on the render device.
 */
public interface CommandEncoder {
    /**
     * Copies one mip level of the texture into the buffer at the offset; the callback runs once
     * the copy has completed.
     */
    void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, int offset, Runnable callback, int mipLevel);

    GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write);
}
