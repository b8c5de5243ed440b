// Stand-in for Minecraft 1.20.1's net.minecraft.client.GraphicsStatus (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST,
    FANCY,
    FABULOUS
}
