package net.calnotix.api.vulkan;

import java.util.Optional;

/**
 * Vulkan renderer readiness.
 */
public interface VulkanAccess {

  /**
   * Reports whether the renderer exists.
   *
   * @return {@code true} once the renderer is initialized
   */
  boolean isInitialized();

  /**
   * Reports whether the renderer runs in compatibility mode.
   *
   * @return {@code true} in compatibility mode
   */
  boolean isCompatibilityMode();

  /**
   * Returns access to the selected device.
   *
   * @return device access, or empty before the renderer is initialized
   */
  Optional<VulkanDeviceAccess> device();
}
