package net.calnotix.api.render;

import java.util.UUID;

/**
 * An entity's identity and position.
 */
public interface EntityInfo {

  UUID id();

  /**
   * Returns the entity type id, e.g. "minecraft:player".
   *
   * @return entity type id
   */
  String typeId();

  double x();

  double y();

  double z();

  boolean alive();
}
