// Stand-in for Forge 47's net.minecraftforge.fml.earlydisplay.DisplayWindow (the host, not rebuilt): only what CalnoTix calls.
package net.minecraftforge.fml.earlydisplay;

public class DisplayWindow {
    private long window;
}
