package net.calnotix.api.device;

import java.util.Objects;

/**
 * A request that CalnoTix enable one capability on the logical device. Requirements are
 * optional: the device is still created when a capability is missing, and the registration
 * reports why.
 *
 * @param capability requested capability
 */
public record DeviceRequirement(DeviceCapability capability) {

  public DeviceRequirement {
    Objects.requireNonNull(capability, "capability cannot be null");
  }

  /**
   * Creates a requirement for one capability.
   *
   * @param capability requested capability; must not be {@code null}
   * @return requirement
   */
  public static DeviceRequirement of(DeviceCapability capability) {
    return new DeviceRequirement(capability);
  }
}
