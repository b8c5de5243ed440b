package net.calnotix.api.gpu;

import java.util.Objects;

/**
 * Runtime failure for CalnoTix-managed GPU resources.
 *
 * <p>Messages contain a diagnostic; a blank diagnostic is replaced with a generic message.</p>
 */
public final class GpuResourceException extends RuntimeException {

  private final GpuResourceFailure failure;

  /**
   * Creates an actionable managed-resource failure.
   *
   * @param failure stable failure category
   * @param diagnostic diagnostic explaining the condition
   */
  public GpuResourceException(GpuResourceFailure failure, String diagnostic) {
    // super must come first, so the diagnostic is normalised in a static helper. A null diagnostic
    // therefore throws before failure is checked.
    super(requireDiagnostic(diagnostic));
    this.failure = Objects.requireNonNull(failure, "failure cannot be null");
  }

  /**
   * Returns the stable failure category.
   *
   * @return failure category
   */
  public GpuResourceFailure failure() {
    return failure;
  }

  private static String requireDiagnostic(String diagnostic) {
    // Null throws. Blank or whitespace-only text becomes the generic message, so getMessage() is
    // never empty.
    diagnostic = Objects.requireNonNull(diagnostic, "diagnostic cannot be null").trim();
    return diagnostic.isEmpty() ? "Managed GPU operation failed" : diagnostic;
  }
}
