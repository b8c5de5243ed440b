// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ReloadInstance (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.server.packs.resources;

public interface ReloadInstance {

    float getActualProgress();

    boolean isDone();

    void checkExceptions();
}
