package net.calnotix.api.render;

/**
 * The client world being rendered.
 */
public interface WorldInfo {

  /**
   * Returns the dimension id, e.g. "minecraft:overworld".
   *
   * @return dimension id
   */
  String dimensionId();

  long gameTime();
}
