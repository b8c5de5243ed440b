/*
 * Collects render pipelines in a shared static list: register appends each pipeline and returns
 * it; GUI_TRIANGLES is declared nullable and holds null.
 */
package net.calnotix.render.shader;

import net.calnotix.compat.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CustomRenderPipelines {
    public static final List<RenderPipeline> pipelines = new ArrayList<>();

    static RenderPipeline register(RenderPipeline pipeline) {
        pipelines.add(pipeline);
        return pipeline;
    }

    @Nullable
    public static final RenderPipeline GUI_TRIANGLES = null;

}
