package net.calnotix.api.gpu;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.Set;

/**
 * A CalnoTix-owned image.
 *
 * <p>Dimensions, format, and usage form the immutable backing contract.</p>
 */
public interface ManagedGpuImage extends AutoCloseable {

  /**
   * Returns the width in pixels.
   */
  int width();

  /**
   * Returns the height in pixels.
   */
  int height();

  /**
   * Returns the immutable format.
   */
  GpuImageFormat format();

  /**
   * Returns the immutable image usage.
   */
  Set<GpuImageUsage> usage();

  /**
   * Returns the request's diagnostic label.
   */
  String debugLabel();

  /**
   * Returns the current lifecycle state.
   */
  GpuResourceState state();

  /**
   * Returns the actionable failure, when one exists.
   */
  Optional<String> failureDiagnostic();

  /**
   * Uploads a complete contiguous row-major RGBA8 image.
   */
  GpuCompletion upload(ByteBuffer source);

  /**
   * Uploads a rectangular row-major RGBA8 subregion.
   *
   * <p>Implementations that do not support region uploads report
   * {@link GpuResourceFailure#SERVICE_UNAVAILABLE}.</p>
   */
  default GpuCompletion uploadRegion(int mipLevel, int x, int y, int width, int height,
      ByteBuffer source) {
    // Region upload is optional, and images that support only full uploads inherit this throw.
    // Callers can catch SERVICE_UNAVAILABLE and fall back to upload(ByteBuffer) with the whole
    // image.
    throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
        "Managed GPU image region uploads are unavailable from this image implementation");
  }

  /**
   * Closes the image and releases the allocation.
   */
  @Override
  void close();
}
