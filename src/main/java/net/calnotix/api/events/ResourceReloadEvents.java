package net.calnotix.api.events;

import java.util.function.Consumer;

/**
 * Resource-reload lifecycle events.
 */
public interface ResourceReloadEvents {

  /**
   * Registers a callback that runs after a client resource reload fully finishes.
   *
   * <p>The callback runs after integrations and CalnoTix have finished flushing pending work for the
   * reload generation and reusable Vulkan frame slots have been reset. The callback must not submit
   * or wait on in-flight GPU work.</p>
   *
   * @param listener callback to invoke; must not be {@code null}
   * @return subscription used to remove the callback
   */
  EventSubscription register(Consumer<ResourceReloadEvent> listener);

  /**
   * Returns a service that permits registration but never fires callbacks.
   *
   * @return inert resource-reload event service
   */
  static ResourceReloadEvents unavailable() {
    // The null check still runs, so a bad registration fails here even though this service never
    // fires callbacks.
    return listener -> {
      if (listener == null) {
        throw new NullPointerException("listener cannot be null");
      }
      // Closing the returned subscription does nothing, because no listener was ever stored.
      return () -> {
      };
    };
  }
}
