package net.calnotix.api.device;

import java.util.Optional;

/**
 * Declares logical-device requirements for the calling extension.
 *
 * <p>Registration is open only until CalnoTix starts creating the Vulkan device; a later
 * registration is returned {@link DeviceRequirementStatus#REJECTED}.</p>
 */
public interface DeviceRequirementAccess {

  /**
   * Reports whether device requirement access is live (it is not after shutdown).
   *
   * @return {@code true} while requirements are tracked
   */
  boolean isAvailable();

  /**
   * Reports whether new requirements are still accepted.
   *
   * @return {@code true} before device creation starts
   */
  boolean isRegistrationOpen();

  /**
   * Registers a requirement for this extension. Registering the same capability again returns
   * the first registration.
   *
   * @param requirement requirement to register; must not be {@code null}
   * @return live registration handle
   */
  DeviceRequirementRegistration register(DeviceRequirement requirement);

  /**
   * Registers a requirement for one capability.
   *
   * @param capability capability to require
   * @return live registration handle
   */
  default DeviceRequirementRegistration require(DeviceCapability capability) {
    return register(DeviceRequirement.of(capability));
  }

  /**
   * Finds this extension's registration for a capability.
   *
   * @param capability capability to look up
   * @return the registration, or empty when none was made
   */
  Optional<DeviceRequirementRegistration> find(DeviceCapability capability);

  /**
   * Returns the current device capability snapshot.
   *
   * @return snapshot shared by all extensions
   */
  DeviceCapabilitySnapshot snapshot();

  /**
   * Returns an access that rejects every requirement.
   *
   * @return inert device requirement access
   */
  static DeviceRequirementAccess unavailable() {
    return new DeviceRequirementAccess() {
      @Override
      public boolean isAvailable() {
        return false;
      }

      @Override
      public boolean isRegistrationOpen() {
        return false;
      }

      @Override
      public DeviceRequirementRegistration register(DeviceRequirement requirement) {
        return new DeviceRequirementRegistration("unavailable", requirement,
            DeviceRequirementStatus.REJECTED, "Device requirement access is unavailable");
      }

      @Override
      public Optional<DeviceRequirementRegistration> find(DeviceCapability capability) {
        return Optional.empty();
      }

      @Override
      public DeviceCapabilitySnapshot snapshot() {
        return DeviceCapabilitySnapshot.notInitialized();
      }
    };
  }
}
