package net.calnotix.api.nativebackend;

/**
 * Failure categories reported by the native backend registry.
 */
public enum NativeBackendFailure {
  NONE,
  /** Native backend access is unavailable to this extension. */
  UNAVAILABLE,
  REGISTRATION_REJECTED,
  API_INCOMPATIBLE,
  DUPLICATE_ID,
  INITIALIZATION_FAILED,
  SHUTDOWN_FAILURE
}
