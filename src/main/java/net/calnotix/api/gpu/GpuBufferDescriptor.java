package net.calnotix.api.gpu;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Validated immutable request for a managed GPU buffer.
 *
 * <p>The usage set is copied into an unmodifiable set and the debug label is trimmed, with
 * {@code null} treated as an empty label.</p>
 *
 * @param size requested size in bytes
 * @param usage requested usages
 * @param debugLabel diagnostic label
 */
public record GpuBufferDescriptor(
    long size,
    Set<GpuBufferUsage> usage,
    String debugLabel
) {

  public GpuBufferDescriptor {
    Objects.requireNonNull(usage, "usage cannot be null");
    // The EnumSet copy detaches the descriptor from the caller's set and drops duplicates. An
    // empty set is accepted, unlike GpuImageDescriptor.
    var copy = EnumSet.noneOf(GpuBufferUsage.class);
    // A null element in usage makes addAll throw NullPointerException.
    copy.addAll(usage);
    usage = Collections.unmodifiableSet(copy);
    debugLabel = debugLabel == null ? "" : debugLabel.trim();
  }

  /**
   * Creates a descriptor with no label.
   *
   * @param size requested size in bytes
   * @param usage requested usages
   * @return validated immutable descriptor
   */
  public static GpuBufferDescriptor of(long size, GpuBufferUsage... usage) {
    // A null array throws. Calling of(size) with no usages produces an empty usage set.
    Objects.requireNonNull(usage, "usage cannot be null");
    var values = EnumSet.noneOf(GpuBufferUsage.class);
    Collections.addAll(values, usage);
    return new GpuBufferDescriptor(size, values, "");
  }
}
