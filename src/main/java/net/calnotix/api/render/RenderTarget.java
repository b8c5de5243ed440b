package net.calnotix.api.render;

/**
 * Render target of a stage.
 */
public interface RenderTarget {

  /**
   * Returns the target id, "main" for the window target.
   *
   * @return target id
   */
  String id();

  RenderTargetInfo info();
}
