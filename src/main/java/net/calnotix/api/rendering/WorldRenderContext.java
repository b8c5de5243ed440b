package net.calnotix.api.rendering;

/**
 * Context passed to world-render listeners.
 */
public interface WorldRenderContext {

  /**
   * Returns the renderer's name for the current world-render stage.
   *
   * @return stage id
   */
  String stageId();

  float partialTick();
}
