package net.calnotix.api.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Reads resources from the client's current resource packs.
 */
public interface ResourceAccess {

  /**
   * Reports whether a resource exists.
   *
   * @param resource resource id
   * @return {@code true} when a resource pack provides it
   */
  boolean exists(ResourceId resource);

  /**
   * Opens a resource; the caller closes the stream.
   *
   * @param resource resource id
   * @return the stream, or empty when the resource does not exist
   * @throws IOException if the resource cannot be opened
   */
  Optional<InputStream> open(ResourceId resource) throws IOException;
}
