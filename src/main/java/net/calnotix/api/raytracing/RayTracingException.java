package net.calnotix.api.raytracing;

import java.util.Objects;

/**
 * Typed ray tracing failure.
 */
public final class RayTracingException extends RuntimeException {
  private final RayTracingFailure failure;

  /**
   * Creates an exception.
   *
   * @param failure stable failure category
   * @param message diagnostic message
   */
  public RayTracingException(RayTracingFailure failure, String message) {
    super(message);
    this.failure = Objects.requireNonNull(failure, "failure cannot be null");
  }

  /**
   * Returns the failure category.
   *
   * @return stable failure category
   */
  public RayTracingFailure failure() {
    return failure;
  }
}
