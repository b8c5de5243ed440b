package net.calnotix.api.nativebackend;

import java.util.Objects;

/**
 * Status reported by the registry or returned by a backend lifecycle.
 *
 * @param state lifecycle state
 * @param failure failure category; {@code NONE} unless the state is a failure
 * @param diagnostic human-readable detail
 */
public record NativeBackendStatus(NativeBackendState state, NativeBackendFailure failure, String diagnostic) {

  public NativeBackendStatus {
    Objects.requireNonNull(state, "state");
    Objects.requireNonNull(failure, "failure");
    Objects.requireNonNull(diagnostic, "diagnostic");
  }

  public static NativeBackendStatus discovered() {
    return new NativeBackendStatus(NativeBackendState.DISCOVERED, NativeBackendFailure.NONE, "Backend is registered");
  }

  public static NativeBackendStatus loading() {
    return new NativeBackendStatus(NativeBackendState.LOADING, NativeBackendFailure.NONE, "Backend is initializing");
  }

  /**
   * Returned by a lifecycle whose initialization succeeded.
   *
   * @return usable status
   */
  public static NativeBackendStatus ready() {
    return new NativeBackendStatus(NativeBackendState.READY, NativeBackendFailure.NONE, "Backend is ready");
  }

  public static NativeBackendStatus shutdown() {
    return new NativeBackendStatus(NativeBackendState.SHUTDOWN, NativeBackendFailure.NONE, "Backend is shut down");
  }

  public static NativeBackendStatus unavailable(String diagnostic) {
    return new NativeBackendStatus(NativeBackendState.UNAVAILABLE, NativeBackendFailure.UNAVAILABLE, diagnostic);
  }

  public static NativeBackendStatus failed(NativeBackendFailure failure, String diagnostic) {
    return new NativeBackendStatus(NativeBackendState.FAILED, failure, diagnostic);
  }

  /**
   * Reports whether the backend may be used.
   *
   * @return {@code true} only in the READY state
   */
  public boolean isUsable() {
    return state == NativeBackendState.READY;
  }
}
