// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.BlendMode (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.shaders;

public class BlendMode {

    public void apply() {
    }
}
