package net.calnotix.api.vulkan;

import java.util.Optional;

/**
 * Access to the Vulkan device the renderer selected.
 */
@FunctionalInterface
public interface VulkanDeviceAccess {

  /**
   * Returns the device name, read at call time.
   *
   * @return device name, or empty when it is no longer known
   */
  Optional<String> deviceName();
}
