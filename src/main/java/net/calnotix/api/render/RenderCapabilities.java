package net.calnotix.api.render;

/**
 * What a render event carries.
 */
public interface RenderCapabilities {

  boolean supportsStage(RenderStage stage);

  boolean hasCameraMatrices();

  boolean hasWorldInfo();

  boolean hasRenderTargetInfo();
}
