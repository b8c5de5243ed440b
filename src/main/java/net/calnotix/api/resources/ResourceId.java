package net.calnotix.api.resources;

import java.util.Objects;

/**
 * Identifier of a client resource, for example {@code minecraft:textures/block/stone.png}.
 *
 * @param namespace lowercase namespace: {@code [a-z0-9_.-]}
 * @param path lowercase path: {@code [a-z0-9_.-/]}
 */
public record ResourceId(String namespace, String path) {

  public ResourceId {
    Objects.requireNonNull(namespace, "namespace cannot be null");
    Objects.requireNonNull(path, "path cannot be null");
    if (!namespace.matches("[a-z0-9_.-]+")) {
      throw new IllegalArgumentException("Invalid resource namespace: " + namespace);
    }
    if (!path.matches("[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("Invalid resource path: " + path);
    }
  }

  public static ResourceId of(String namespace, String path) {
    return new ResourceId(namespace, path);
  }

  /**
   * Parses {@code namespace:path}; a string without a colon uses the "minecraft" namespace.
   *
   * @param id resource id string
   * @return parsed id
   */
  public static ResourceId parse(String id) {
    int colon = Objects.requireNonNull(id, "id cannot be null").indexOf(':');
    return colon < 0 ? new ResourceId("minecraft", id) : new ResourceId(id.substring(0, colon), id.substring(colon + 1));
  }

  @Override
  public String toString() {
    return namespace + ":" + path;
  }
}
