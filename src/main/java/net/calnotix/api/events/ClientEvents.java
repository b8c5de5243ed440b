package net.calnotix.api.events;

import java.util.function.Consumer;

/**
 * Client lifecycle events exposed by CalnoTix.
 */
public interface ClientEvents {

  /**
   * Registers a callback that runs once after CalnoTix finishes client initialization.
   *
   * <p>If the client lifecycle has already completed when the callback is registered, the callback
   * is invoked immediately.</p>
   *
   * @param listener callback to invoke; must not be {@code null}
   * @return subscription used to remove the callback
   */
  EventSubscription onReady(Consumer<ClientReadyEvent> listener);
}
