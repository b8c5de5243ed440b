package net.calnotix.api.device;

/**
 * Status of one extension's device requirement.
 */
public enum DeviceRequirementStatus {
  /** Registered and waiting for device creation. */
  PENDING,
  /** Registered after the registration window closed. */
  REJECTED,
  /** Enabled on the logical device. */
  ENABLED,
  /** The device cannot provide the capability. */
  UNAVAILABLE,
  /** Device creation failed or device requirement access has shut down. */
  FAILED
}
