// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.AbstractTexture (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;

public abstract class AbstractTexture {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (this.id == -1) {
            this.id = TextureUtil.generateTextureId();
        }
        return this.id;
    }

    public void bind() {
    }
}
