package net.calnotix.api.overlay;

/**
 * Byte layout of one overlay instance: sixteen native-order floats.
 *
 * <pre>
 * x, y, width, height          rectangle in GUI units
 * u0, v0, u1, v1               texture rectangle
 * r, g, b, a                   tint multiplied with the texture
 * rotation, pivotX, pivotY, 0  rotation in radians about the pivot (GUI units)
 * </pre>
 */
public final class OverlayInstanceLayout {
  /**
   * Bytes per instance.
   */
  public static final int STRIDE = 64;

  private OverlayInstanceLayout() {
  }

  /**
   * Returns the byte size of {@code instanceCount} instances.
   *
   * @throws IllegalArgumentException for a negative count
   * @throws ArithmeticException when the size exceeds {@code int}
   */
  public static int byteSize(int instanceCount) {
    if (instanceCount < 0) {
      throw new IllegalArgumentException("Instance count cannot be negative");
    }
    return Math.multiplyExact(instanceCount, STRIDE);
  }
}
