package net.calnotix.api.render;

/**
 * Everything a render-stage hook is told about the current stage.
 *
 * @param frame per-frame data
 * @param stage stage being rendered
 * @param passType kind of rendering
 * @param target render target of the stage
 * @param capabilities what this event carries
 */
public record RenderContext(FrameContext frame, RenderStage stage, RenderPassType passType, RenderTarget target,
    RenderCapabilities capabilities) {
}
