package net.calnotix.api.gpu;

/**
 * Stable causes for managed GPU resource failures.
 */
public enum GpuResourceFailure {
  /** Renderer readiness or GPU-service lifecycle does not permit the operation. */
  SERVICE_UNAVAILABLE,
  /** A descriptor is malformed, oversized, or exceeds format constraints. */
  INVALID_DESCRIPTOR,
  /** The supplied source data is invalid for the requested operation. */
  INVALID_SOURCE,
  /** A descriptor requests a resource capability this extension does not own. */
  CAPABILITY_NOT_ENABLED,
  /** A required resource capability was not negotiated during early setup. */
  OWNER_REQUIREMENT_MISSING,
  /** The resource was not created by this extension's managed-resource service. */
  OWNER_MISMATCH,
  /** Allocation failed. */
  ALLOCATION_FAILED,
  /** A copy would read or write outside either managed resource. */
  OUT_OF_BOUNDS,
  /** An image format is not supported for the requested operation. */
  UNSUPPORTED_FORMAT,
  /** An image descriptor or resource kind is invalid for the requested operation. */
  INVALID_IMAGE,
  /** An image is still uploading or has not completed successfully. */
  IMAGE_NOT_READY,
  /** Another extension owns the single compositor-output registration. */
  COMPOSITOR_ALREADY_OWNED,
  /** The resource has been closed and is no longer usable. */
  RESOURCE_CLOSED,
  /** The operation was requested outside the GPU-service rendering thread. */
  WRONG_THREAD,
  /** Upload submission or staged data became invalid before GPU completion. */
  UPLOAD_FAILED,
  /** Renderer lifecycle transitioned before the operation could complete. */
  SHUTDOWN
}
