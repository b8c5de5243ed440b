package net.calnotix.api.advanced;

import java.util.Optional;

/**
 * Read-only view of the selected Vulkan device for extensions that need details beyond
 * {@link net.calnotix.api.vulkan.VulkanAccess}.
 */
public interface AdvancedVulkanAccess {

  /**
   * Reports whether a physical device has been selected.
   *
   * @return {@code true} once device properties can be read
   */
  boolean isAvailable();

  Optional<DeviceInfo> device();

  Optional<QueueInfo> queues();

  /**
   * Reports whether the device can sample, store, render to or use as depth a named format.
   *
   * @param format lowercase Vulkan format name without the prefix, e.g. "r8g8b8a8_unorm"
   * @return {@code false} for unknown names
   */
  boolean supportsFormat(String format);

  /**
   * Reports whether the device offers a named feature, e.g. "samplerAnisotropy".
   *
   * @param feature Vulkan feature name
   * @return {@code false} for unknown names
   */
  boolean supportsFeature(String feature);

  Optional<MemoryInfo> memory();

  /**
   * Returns an access that reports no device.
   *
   * @return inert advanced Vulkan access
   */
  static AdvancedVulkanAccess unavailable() {
    return new AdvancedVulkanAccess() {
      @Override
      public boolean isAvailable() {
        return false;
      }

      @Override
      public Optional<DeviceInfo> device() {
        return Optional.empty();
      }

      @Override
      public Optional<QueueInfo> queues() {
        return Optional.empty();
      }

      @Override
      public boolean supportsFormat(String format) {
        return false;
      }

      @Override
      public boolean supportsFeature(String feature) {
        return false;
      }

      @Override
      public Optional<MemoryInfo> memory() {
        return Optional.empty();
      }
    };
  }

  /**
   * Device identity.
   */
  record DeviceInfo(String deviceName, String vendor, String driverVersion, String vulkanVersion) {
  }

  /**
   * Which queues the renderer has.
   */
  record QueueInfo(boolean graphics, boolean present, boolean transfer, boolean compute) {
  }

  /**
   * Heap totals and CalnoTix's current allocations, in bytes.
   */
  record MemoryInfo(long deviceLocalBytes, long hostVisibleBytes, long allocatedDeviceBytes, long allocatedHostBytes) {
  }
}
