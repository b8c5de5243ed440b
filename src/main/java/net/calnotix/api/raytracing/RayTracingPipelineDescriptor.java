package net.calnotix.api.raytracing;

import java.util.Objects;

/**
 * The three stages of the fixed ray tracing pipeline (binding 0: top-level structure, binding 1:
 * storage image).
 *
 * @param raygen ray generation shader
 * @param miss miss shader
 * @param closestHit closest-hit shader
 */
public record RayTracingPipelineDescriptor(RayTracingShader raygen, RayTracingShader miss,
                                           RayTracingShader closestHit) {
  public RayTracingPipelineDescriptor {
    Objects.requireNonNull(raygen, "raygen cannot be null");
    Objects.requireNonNull(miss, "miss cannot be null");
    Objects.requireNonNull(closestHit, "closestHit cannot be null");
  }
}
