package net.calnotix.api.raytracing;

/**
 * Stable causes for ray tracing failures.
 */
public enum RayTracingFailure {
  /** The owner did not declare an enabled RAY_TRACING_PIPELINE device requirement. */
  OWNER_REQUIREMENT_MISSING,
  /** The ray tracing service has shut down. */
  SHUTDOWN,
  /** The device does not have the ray tracing capabilities enabled. */
  CAPABILITY_NOT_ENABLED,
  /** Renderer readiness does not permit the operation. */
  SERVICE_UNAVAILABLE,
  /** The operation was requested outside the render thread. */
  WRONG_THREAD,
  /** A resource belongs to another owner or service. */
  OWNER_MISMATCH,
  /** Triangle or instance input is invalid. */
  INVALID_GEOMETRY,
  /** A resource is of the wrong kind or usage for the operation. */
  INVALID_RESOURCE,
  /** A resource has not finished its GPU work. */
  RESOURCE_NOT_READY,
  /** A resource has been closed. */
  RESOURCE_CLOSED,
  /** Building an acceleration structure failed. */
  AS_BUILD_FAILED,
  /** Shader input is invalid. */
  INVALID_SHADER,
  /** Creating the ray tracing pipeline failed. */
  PIPELINE_CREATION_FAILED,
  /** Tracing a registered pass failed. */
  TRACE_FAILED
}
