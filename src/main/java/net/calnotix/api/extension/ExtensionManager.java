package net.calnotix.api.extension;

import java.util.Collection;

/**
 * Read-only introspection for discovered extensions.
 */
public interface ExtensionManager {

  /**
   * Reports whether discovery and extension lifecycle initialization have completed.
   *
   * @return {@code true} after extension initialization for this launch session
   */
  boolean isInitialized();

  /**
   * Lists discovered extension metadata.
   *
   * @return metadata collection of the registered extensions
   */
  Collection<ExtensionMetadata> registeredExtensions();
}
