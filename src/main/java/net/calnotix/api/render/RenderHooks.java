package net.calnotix.api.render;

import java.util.function.Consumer;

import net.calnotix.api.events.EventSubscription;

/**
 * Registers render-stage hooks.
 */
public interface RenderHooks {

  /**
   * Registers a callback for one stage. Callbacks run on the render thread.
   *
   * @param stage stage to hook
   * @param callback callback to invoke
   * @return subscription that removes the callback
   */
  EventSubscription registerStage(RenderStage stage, Consumer<RenderEvent> callback);

  boolean isStageSupported(RenderStage stage);
}
