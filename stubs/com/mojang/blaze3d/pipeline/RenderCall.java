// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderCall (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.pipeline;

public interface RenderCall {
    void execute();
}
