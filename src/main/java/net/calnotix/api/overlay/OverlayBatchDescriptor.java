package net.calnotix.api.overlay;

import java.util.Objects;

import net.calnotix.api.gpu.ManagedGpuImage;

/**
 * Validated request for one overlay batch.
 *
 * <p>The debug label is trimmed, with {@code null} treated as an empty label.</p>
 *
 * @param texture managed image, owned by the same extension, that every instance samples
 * @param instanceCapacity largest number of instances the batch holds; at least one
 * @param debugLabel diagnostic label
 */
public record OverlayBatchDescriptor(ManagedGpuImage texture, int instanceCapacity, String debugLabel) {

  public OverlayBatchDescriptor {
    Objects.requireNonNull(texture, "texture cannot be null");
    if (instanceCapacity <= 0) {
      throw new IllegalArgumentException("Overlay batch capacity must be positive");
    }
    debugLabel = debugLabel == null ? "" : debugLabel.trim();
  }
}
