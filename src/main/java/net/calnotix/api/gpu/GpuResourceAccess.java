package net.calnotix.api.gpu;

import java.nio.ByteBuffer;

/**
 * Access for CalnoTix-owned GPU resources.
 *
 * <p>Resources created through this object are owned by the calling extension and counted by
 * {@link #ownedResourceCount()} and {@link #ownedAllocatedBytes()} while they remain open.</p>
 */
public interface GpuResourceAccess {

  /**
   * Reports whether managed GPU resources are currently available.
   *
   * @return {@code true} when resources may be created through this object
   */
  boolean isAvailable();

  /**
   * Allocates a managed buffer.
   *
   * @param descriptor validated descriptor and requested usage
   * @return open resource owned by this extension
   */
  ManagedGpuBuffer createBuffer(GpuBufferDescriptor descriptor);

  /**
   * Allocates a managed image.
   *
   * @param descriptor validated image descriptor
   * @return open resource owned by this extension
   */
  default ManagedGpuImage createImage(GpuImageDescriptor descriptor) {
    // Image methods default to throwing SERVICE_UNAVAILABLE, so a buffer-only implementation needs
    // no overrides. These failures are always thrown, never returned as a failed completion.
    throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
        "Managed GPU images are unavailable from this resource access object");
  }

  /**
   * Uploads bytes from a contiguous region of the source buffer.
   *
   * <p>The method rejects out-of-bounds and wrong-owner requests before modifying the resource.
   * Failures after staging are returned as a failed completion rather than a thrown exception.</p>
   *
   * @param destination open destination resource
   * @param source buffer whose {@code remaining()} contiguous bytes are copied starting at
   *     {@code position}
   * @param destinationOffset destination offset in bytes
   * @return completion of the upload
   * @throws GpuResourceException for a closed or wrong-thread request
   */
  GpuCompletion upload(ManagedGpuBuffer destination, ByteBuffer source, long destinationOffset);

  /**
   * Uploads an entire contiguous row-major RGBA8 image.
   *
   * @param destination open destination image
   * @param source contiguous source bytes starting at {@code position}
   * @return completion of the upload
   * @throws GpuResourceException for invalid dimensions, size, layout, or GPU-operation failure
   */
  default GpuCompletion upload(ManagedGpuImage destination, ByteBuffer source) {
    throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
        "Managed GPU image uploads are unavailable from this resource access object");
  }

  /**
   * Uploads a rectangular row-major RGBA8 subregion.
   *
   * @param destination open destination image
   * @param mipLevel destination mipmap level
   * @param x left destination pixel
   * @param y top destination pixel
   * @param width rectangle width
   * @param height rectangle height
   * @param source contiguous source bytes starting at {@code position}
   * @return completion of the upload
   * @throws GpuResourceException for invalid dimensions, size, layout, or GPU-operation failure
   */
  default GpuCompletion uploadRegion(ManagedGpuImage destination, int mipLevel, int x, int y,
      int width, int height, ByteBuffer source) {
    // This stays a throwing default even when full-image upload is overridden. Both methods must
    // be overridden to support partial updates.
    throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
        "Managed GPU image region uploads are unavailable from this resource access object");
  }

  /**
   * Closes an open buffer and releases its ownership.
   *
   * @param resource open buffer owned by this extension
   * @throws GpuResourceException for a foreign, closed, or wrong-thread resource
   */
  void close(ManagedGpuBuffer resource);

  /**
   * Closes an open image and releases its ownership.
   *
   * @param resource open image owned by this extension
   * @throws GpuResourceException for a foreign, closed, or wrong-thread resource
   */
  default void close(ManagedGpuImage resource) {
    throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
        "Managed GPU image close is unavailable from this resource access object");
  }

  /**
   * Returns the number of managed buffers and images still open.
   */
  long ownedResourceCount();

  /**
   * Returns the sum of accepted resource sizes.
   */
  long ownedAllocatedBytes();

  /**
   * Returns an unavailable resource-access object.
   *
   * @return service whose methods report uniform lifecycle failures
   */
  static GpuResourceAccess unavailable() {
    // Inert fallback: every buffer operation throws SERVICE_UNAVAILABLE and both counters read
    // zero. Image methods inherit the interface defaults, whose messages differ from this one.
    return new GpuResourceAccess() {
      @Override
      public boolean isAvailable() {
        return false;
      }

      @Override
      public ManagedGpuBuffer createBuffer(GpuBufferDescriptor descriptor) {
        throw unavailableFailure();
      }

      @Override
      public GpuCompletion upload(ManagedGpuBuffer destination, ByteBuffer source,
          long destinationOffset) {
        throw unavailableFailure();
      }

      @Override
      public void close(ManagedGpuBuffer resource) {
        throw unavailableFailure();
      }

      @Override
      public long ownedResourceCount() {
        // Zero is consistent here, because nothing can be created through this object.
        return 0;
      }

      @Override
      public long ownedAllocatedBytes() {
        return 0;
      }

      // Returns the exception instead of throwing it, so call sites write "throw
      // unavailableFailure()" and the compiler sees the method end without a dummy return value.
      private GpuResourceException unavailableFailure() {
        return new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
            "Managed GPU resources are unavailable before renderer readiness or after shutdown");
      }
    };
  }
}
