package net.calnotix.api.capabilities;

/**
 * Vulkan renderer capabilities.
 */
public interface VulkanCapabilities {

  /**
   * Reports whether the Vulkan renderer is running.
   *
   * @return {@code true} once the renderer exists
   */
  boolean isSupported();

  /**
   * Reports whether the renderer runs in compatibility mode.
   *
   * @return {@code true} in compatibility mode
   */
  boolean isCompatibilityMode();
}
