package net.calnotix.api.device;

/**
 * What is known about one capability on the selected device.
 */
public enum DeviceCapabilityState {
  /** Discovery has not run or was unavailable. */
  UNKNOWN,
  /** The physical device supports it, but it is not enabled on the logical device. */
  SUPPORTED,
  /** The physical device lacks it or one of its dependencies. */
  UNSUPPORTED,
  /** Enabled on the logical device. */
  ENABLED
}
