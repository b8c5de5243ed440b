package net.calnotix.api.rendering;

import net.calnotix.api.render.RenderHooks;

/**
 * Client rendering-thread services: render-stage hooks.
 */
public interface RenderAccess extends RenderHooks {

  /**
   * Reports whether the renderer exists.
   *
   * @return {@code true} once the renderer is initialized
   */
  boolean isAvailable();
}
