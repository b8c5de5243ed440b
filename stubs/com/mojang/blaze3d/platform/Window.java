// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getGuiScaledWidth() {
        return this.width;
    }

    public int getGuiScaledHeight() {
        return this.height;
    }

    /** The GLFW window handle; 0 here, where no native window is opened. */
    public long getWindow() {
        return 0L;
    }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public double getGuiScale() {
        return 1.0;
    }
}
