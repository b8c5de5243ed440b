package net.calnotix.api.nativebackend;

/**
 * Thrown when the native backend registry rejects an operation.
 */
public final class NativeBackendException extends RuntimeException {
  private final NativeBackendFailure failure;

  public NativeBackendException(NativeBackendFailure failure, String message) {
    super(message);
    this.failure = failure;
  }

  public NativeBackendFailure failure() {
    return failure;
  }
}
