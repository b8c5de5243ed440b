package net.calnotix.api.overlay;

/**
 * Callback that records overlay draws for one stage of a frame.
 */
@FunctionalInterface
public interface OverlayLayer {

  /**
   * Records this layer's draws.
   *
   * @param context frame and window state shared by every layer of the stage
   * @param draws draw list submitted after every layer of the stage has run
   */
  void render(OverlayRenderContext context, OverlayDrawList draws);
}
