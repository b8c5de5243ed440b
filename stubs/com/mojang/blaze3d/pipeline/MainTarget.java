// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.MainTarget (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {

    public MainTarget(int width, int height) {
        super(true);
        this.createFrameBuffer(width, height);
    }

    private void createFrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }
}
