package net.calnotix.api.raytracing;

/**
 * Lifecycle of a ray tracing resource.
 */
public enum RayTracingResourceState {
  /** Created; GPU work (such as a build) has not completed yet. */
  PENDING,
  /** Usable. */
  READY,
  /** Closed by its owner; native handles are released once the GPU no longer uses them. */
  CLOSING,
  /** Released. */
  CLOSED,
  /** Unusable after a failure; see the failure diagnostic. */
  FAILED
}
