package net.calnotix.api.device;

/**
 * Optional logical-device capabilities an extension can ask CalnoTix to enable.
 *
 * <p>They follow the Vulkan dependency chain: acceleration structures need buffer device
 * addresses, and ray query and ray-tracing pipelines need acceleration structures.</p>
 */
public enum DeviceCapability {
  BUFFER_DEVICE_ADDRESS,
  ACCELERATION_STRUCTURE,
  RAY_QUERY,
  RAY_TRACING_PIPELINE
}
