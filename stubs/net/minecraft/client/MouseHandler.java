// Stand-in for Minecraft 1.20.1's net.minecraft.client.MouseHandler (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;

    public void releaseMouse() {
        this.mouseGrabbed = false;
    }
}
