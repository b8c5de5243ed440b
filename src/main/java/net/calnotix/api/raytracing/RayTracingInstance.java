package net.calnotix.api.raytracing;

import java.util.Objects;

/**
 * One instance of a bottom-level structure in a top-level build.
 *
 * @param bottomLevel READY bottom-level structure
 * @param transform row-major 3x4 object-to-world matrix (12 floats)
 * @param customIndex instance custom index (low 24 bits are used)
 * @param mask visibility mask (low 8 bits are used)
 */
public record RayTracingInstance(ManagedAccelerationStructure bottomLevel, float[] transform, int customIndex,
                                 int mask) {
  public RayTracingInstance {
    Objects.requireNonNull(bottomLevel, "bottomLevel cannot be null");
    if (transform == null || transform.length != 12) {
      throw new RayTracingException(RayTracingFailure.INVALID_GEOMETRY,
          "An instance transform needs 12 floats (row-major 3x4)");
    }
    transform = transform.clone();
  }

  @Override
  public float[] transform() {
    return transform.clone();
  }
}
