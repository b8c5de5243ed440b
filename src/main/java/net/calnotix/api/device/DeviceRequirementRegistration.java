package net.calnotix.api.device;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Handle for a registered device requirement. Status and diagnostic are read live, so a handle
 * kept from registration reflects later device-creation phases.
 */
public final class DeviceRequirementRegistration {
  private final String ownerId;
  private final DeviceRequirement requirement;
  private final Supplier<DeviceRequirementStatus> status;
  private final Supplier<String> diagnostic;

  /**
   * Creates a registration whose status never changes.
   */
  public DeviceRequirementRegistration(String ownerId, DeviceRequirement requirement,
      DeviceRequirementStatus status, String diagnostic) {
    this(ownerId, requirement, () -> status, () -> diagnostic);
    Objects.requireNonNull(status, "status");
  }

  /**
   * Creates a registration whose status and diagnostic are read from the suppliers.
   */
  public DeviceRequirementRegistration(String ownerId, DeviceRequirement requirement,
      Supplier<DeviceRequirementStatus> status, Supplier<String> diagnostic) {
    this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
    this.requirement = Objects.requireNonNull(requirement, "requirement");
    this.status = Objects.requireNonNull(status, "status");
    this.diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
  }

  public String ownerId() {
    return ownerId;
  }

  public DeviceRequirement requirement() {
    return requirement;
  }

  public DeviceCapability capability() {
    return requirement.capability();
  }

  /**
   * Returns the current status.
   *
   * @return status at the time of the call
   */
  public DeviceRequirementStatus status() {
    return status.get();
  }

  /**
   * Returns a human-readable reason for the current status.
   *
   * @return diagnostic at the time of the call
   */
  public String diagnostic() {
    return diagnostic.get();
  }

  @Override
  public String toString() {
    return "DeviceRequirementRegistration[" + ownerId + ", " + capability() + ", " + status() + "]";
  }
}
