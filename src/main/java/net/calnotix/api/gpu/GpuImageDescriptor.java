package net.calnotix.api.gpu;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Validated immutable request for one managed image.
 *
 * <p>Dimensions must be positive and at least one usage is required. The usage set is copied into
 * an unmodifiable set and the debug label is trimmed, with {@code null} treated as an empty
 * label.</p>
 *
 * @param width width in pixels
 * @param height height in pixels
 * @param format image format
 * @param usage requested usages; at least one is required
 * @param debugLabel diagnostic label
 */
public record GpuImageDescriptor(
    int width,
    int height,
    GpuImageFormat format,
    Set<GpuImageUsage> usage,
    String debugLabel
) {

  public GpuImageDescriptor {
    // Dimensions are checked first, so a zero width throws IllegalArgumentException even when
    // format or usage is null.
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Image dimensions must be positive");
    }
    Objects.requireNonNull(format, "format cannot be null");
    Objects.requireNonNull(usage, "usage cannot be null");
    // The copy is made before the emptiness check, so the check sees exactly the set that gets
    // stored. Duplicates collapse, and a null element throws.
    var copy = EnumSet.noneOf(GpuImageUsage.class);
    copy.addAll(usage);
    if (copy.isEmpty()) {
      throw new IllegalArgumentException("Image usage cannot be empty");
    }
    usage = Collections.unmodifiableSet(copy);
    debugLabel = debugLabel == null ? "" : debugLabel.trim();
  }

  /**
   * Creates an RGBA8 descriptor with no label.
   *
   * @param width image width in pixels
   * @param height image height in pixels
   * @param usage requested usages
   * @return validated descriptor
   */
  public static GpuImageDescriptor rgba8(int width, int height, GpuImageUsage... usage) {
    // Format is fixed to RGBA8_UNORM. Calling with no usages reaches the constructor and fails
    // there as empty.
    Objects.requireNonNull(usage, "usage cannot be null");
    var values = EnumSet.noneOf(GpuImageUsage.class);
    Collections.addAll(values, usage);
    return new GpuImageDescriptor(width, height, GpuImageFormat.RGBA8_UNORM, values, "");
  }

  /**
   * Computes the packed RGBA8 byte size.
   *
   * @return {@code width * height * 4}
   * @throws ArithmeticException when the size exceeds {@code long}
   */
  public long byteSize() {
    // Width is widened to long before multiplying, so int overflow cannot happen. For example,
    // 1920 x 1080 x 4 = 8,294,400 bytes.
    return Math.multiplyExact(Math.multiplyExact((long) width, height), 4L);
  }
}
