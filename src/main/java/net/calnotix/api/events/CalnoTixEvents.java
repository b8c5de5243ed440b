package net.calnotix.api.events;

/**
 * Public event bus exposed through {@link net.calnotix.api.extension.ExtensionContext}.
 *
 * <p>Callbacks are invoked synchronously by CalnoTix. Listener exceptions propagate to the hook
 * owner; CalnoTix does not catch, suppress, or attribute them to a specific extension.</p>
 */
public interface CalnoTixEvents {

  /**
   * Returns client lifecycle events.
   *
   * @return client event service
   */
  ClientEvents client();

  /**
   * Returns world-rendering events.
   *
   * @return world-rendering event service
   */
  WorldRenderEvents worldRender();

  /**
   * Returns resource-reload completion events.
   *
   * @return resource-reload event service
   */
  default ResourceReloadEvents resourceReload() {
    // Implementations that do not override this give a service that accepts listeners but never
    // fires them.
    return ResourceReloadEvents.unavailable();
  }
}
