// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = new float[]{1.0F, 1.0F, 1.0F, 0.0F};
    public int filterMode;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean onMac) {
        this.destroyBuffers();
        this.createBuffers(width, height, onMac);
    }

    public void destroyBuffers() {
    }

    /**
     * Only records the sizes here; Minecraft's also creates the framebuffer and its colour and
     * depth textures, so frameBufferId and colorTextureId stay -1.
     */
    public void createBuffers(int width, int height, boolean onMac) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        this.clearChannels[0] = red;
        this.clearChannels[1] = green;
        this.clearChannels[2] = blue;
        this.clearChannels[3] = alpha;
    }

    public void bindRead() {
    }

    public void unbindRead() {
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void unbindWrite() {
    }

    public void clear(boolean getError) {
    }

    public void blitToScreen(int width, int height) {
        this.blitToScreen(width, height, true);
    }

    public void blitToScreen(int width, int height, boolean disableBlend) {
    }

    public int getColorTextureId() {
        return this.colorTextureId;
    }

    public int getDepthTextureId() {
        return this.depthBufferId;
    }
}
