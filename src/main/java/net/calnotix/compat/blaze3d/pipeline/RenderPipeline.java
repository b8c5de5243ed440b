package net.calnotix.compat.blaze3d.pipeline;

// Compatibility replacement for the RenderPipeline of newer versions. Its properties are read by
// name through reflection (render.engine.RenderPipelineCompat), so it declares none itself.
public class RenderPipeline {
}
