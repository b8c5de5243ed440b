package net.calnotix.api.device;

import java.util.EnumMap;
import java.util.Map;

/**
 * Immutable view of device capabilities at one device-creation phase.
 *
 * @param phase device-creation phase the states belong to
 * @param states per-capability state; absent capabilities are {@link DeviceCapabilityState#UNKNOWN}
 * @param requested whether any extension requested each capability
 */
public record DeviceCapabilitySnapshot(
    Phase phase,
    Map<DeviceCapability, DeviceCapabilityState> states,
    Map<DeviceCapability, Boolean> requested
) {

  /**
   * Device-creation phases.
   */
  public enum Phase {
    NOT_INITIALIZED,
    PHYSICAL_DEVICE_DISCOVERED,
    LOGICAL_DEVICE_CREATED,
    FAILED,
    SHUTDOWN
  }

  public DeviceCapabilitySnapshot {
    states = Map.copyOf(states);
    requested = Map.copyOf(requested);
  }

  /**
   * Returns the state of one capability.
   *
   * @param capability capability to look up
   * @return its state, or {@code UNKNOWN} when the snapshot has none
   */
  public DeviceCapabilityState state(DeviceCapability capability) {
    return states.getOrDefault(capability, DeviceCapabilityState.UNKNOWN);
  }

  /**
   * Reports whether a capability is enabled on a live logical device. States carry over into the
   * FAILED and SHUTDOWN phases, so only the LOGICAL_DEVICE_CREATED phase counts.
   *
   * @param capability capability to check
   * @return {@code true} only while the logical device exists with the capability enabled
   */
  public boolean isEnabled(DeviceCapability capability) {
    return phase == Phase.LOGICAL_DEVICE_CREATED && state(capability) == DeviceCapabilityState.ENABLED;
  }

  /**
   * Returns the snapshot before any device discovery: every capability unknown, none requested.
   *
   * @return initial snapshot
   */
  public static DeviceCapabilitySnapshot notInitialized() {
    Map<DeviceCapability, DeviceCapabilityState> states = new EnumMap<>(DeviceCapability.class);
    Map<DeviceCapability, Boolean> requested = new EnumMap<>(DeviceCapability.class);
    for (DeviceCapability capability : DeviceCapability.values()) {
      states.put(capability, DeviceCapabilityState.UNKNOWN);
      requested.put(capability, false);
    }
    return new DeviceCapabilitySnapshot(Phase.NOT_INITIALIZED, states, requested);
  }
}
