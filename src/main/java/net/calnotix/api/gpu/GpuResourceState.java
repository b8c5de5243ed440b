package net.calnotix.api.gpu;

/**
 * Lifecycle state reported by a managed GPU resource.
 */
public enum GpuResourceState {
  /** The resource is open and no close or failure has been requested. */
  ACTIVE,
  /** Close has been accepted and GPU completion is still being observed. */
  CLOSING,
  /** Close completed successfully. */
  CLOSED,
  /** Terminal resource-operation failure has occurred. */
  FAILED
}
