package net.calnotix.api.gpu;

/**
 * Immutable usage required when allocation starts.
 *
 * <p>Allocation-time usage cannot be added to an existing buffer; create a buffer that fits the
 * source instead of resizing it.</p>
 */
public enum GpuBufferUsage {
  /** Storage buffer access from shaders. */
  STORAGE,
  /** Permits device address retrieval on supported devices. */
  DEVICE_ADDRESS,
  /** Acceleration-structure build input usage. */
  ACCELERATION_STRUCTURE_BUILD_INPUT
}
