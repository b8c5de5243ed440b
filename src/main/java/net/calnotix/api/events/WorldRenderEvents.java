package net.calnotix.api.events;

import java.util.function.Consumer;

import net.calnotix.api.rendering.WorldRenderContext;

/**
 * World-rendering diagnostic events exposed by CalnoTix.
 */
public interface WorldRenderEvents {

  /**
   * Registers a callback that runs when the renderer finishes preparing a world having visible
   * sections.
   *
   * <p>Callbacks must be non-blocking and must not submit or wait for Vulkan commands.
   * Minecraft-owned game, entity, and block-entity rendering are not represented by this event.</p>
   *
   * @param listener callback to invoke; must not be {@code null}
   * @return subscription used to remove the callback
   */
  EventSubscription register(Consumer<WorldRenderContext> listener);
}
