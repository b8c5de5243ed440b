package net.calnotix.api.capabilities;

/**
 * Capability negotiation services.
 */
public interface CapabilityAccess {

  /**
   * Returns Vulkan renderer capabilities, read at call time.
   *
   * @return Vulkan capabilities
   */
  VulkanCapabilities vulkan();
}
