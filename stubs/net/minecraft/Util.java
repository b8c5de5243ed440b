// Stand-in for Minecraft 1.20.1's net.minecraft.Util (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft;

public class Util {

    public static long getMillis() {
        return System.nanoTime() / 1000000L;
    }
}
