package net.calnotix.api.nativebackend;

/**
 * Lifecycle callbacks of a native backend. A callback that throws or returns {@code null} is
 * reported as a failure.
 */
public interface NativeBackendLifecycle {

  /**
   * Loads and initializes the backend.
   *
   * @param context host and device information
   * @return resulting status, {@link NativeBackendStatus#ready()} on success
   */
  NativeBackendStatus initialize(NativeBackendContext context);

  /**
   * Releases the backend.
   *
   * @return resulting status, {@link NativeBackendStatus#shutdown()} on success
   */
  NativeBackendStatus shutdown();
}
