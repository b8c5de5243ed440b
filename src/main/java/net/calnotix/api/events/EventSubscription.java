package net.calnotix.api.events;

/**
 * Handle returned when an event callback is registered.
 *
 * <p>All listener registrations are removed during CalnoTix shutdown, but extensions that outlive a
 * lifecycle owner or optional feature scope should close their subscriptions explicitly.</p>
 */
@FunctionalInterface
public interface EventSubscription extends AutoCloseable {

  /**
   * Narrowed from AutoCloseable's close(), so try-with-resources blocks need no checked-exception
   * handling.
   */
  @Override
  void close();
}
