package net.calnotix.api.scene;

/**
 * Renderer-independent scene access.
 */
public interface SceneAccess {

  /**
   * Reports whether scene services are running.
   *
   * @return {@code true} while CalnoTix's extension services are initialized
   */
  boolean isAvailable();

  /**
   * Returns an access that reports unavailable.
   *
   * @return inert scene access
   */
  static SceneAccess unavailable() {
    return () -> false;
  }
}
