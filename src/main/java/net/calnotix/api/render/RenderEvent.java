package net.calnotix.api.render;

/**
 * Event passed to render-stage hooks.
 *
 * @param context immutable render context
 */
public record RenderEvent(RenderContext context) {

  public RenderStage stage() {
    return context.stage();
  }
}
