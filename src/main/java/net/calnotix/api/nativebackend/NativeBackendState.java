package net.calnotix.api.nativebackend;

/**
 * Lifecycle state of a registered native backend.
 */
public enum NativeBackendState {
  /** Registered, not yet initialized. */
  DISCOVERED,
  LOADING,
  /** Initialized and usable. */
  READY,
  SHUTTING_DOWN,
  SHUTDOWN,
  FAILED,
  /** Not registered or native backend access is inactive. */
  UNAVAILABLE
}
