package net.calnotix.api.raytracing;

import java.util.List;

import net.calnotix.api.gpu.ManagedGpuImage;

/**
 * Extension-scoped ray tracing. It needs an enabled RAY_TRACING_PIPELINE device requirement and a
 * device with buffer addresses, acceleration structures and ray tracing pipelines; every call runs
 * on the render thread.
 */
public interface RayTracingAccess {
  /** @return {@code true} when the calls below may succeed */
  boolean isAvailable();

  /**
   * Builds a bottom-level structure from triangle geometry.
   *
   * @throws RayTracingException on any failure
   */
  ManagedAccelerationStructure createBottomLevel(RayTracingTriangleGeometry geometry);

  /**
   * Builds a top-level structure over READY bottom-level ones.
   *
   * @throws RayTracingException on any failure
   */
  ManagedAccelerationStructure createTopLevel(List<RayTracingInstance> instances);

  /**
   * Creates the fixed raygen, miss and closest-hit pipeline.
   *
   * @throws RayTracingException on any failure
   */
  ManagedRayTracingPipeline createPipeline(RayTracingPipelineDescriptor descriptor);

  /**
   * Traces the pipeline against the top level into the managed storage image once per frame.
   *
   * @throws RayTracingException on any failure
   */
  RayTracingPassRegistration registerPass(ManagedRayTracingPipeline pipeline,
                                          ManagedAccelerationStructure topLevel, ManagedGpuImage output);

  /**
   * Returns unavailable ray tracing access.
   *
   * @return service whose calls fail with SERVICE_UNAVAILABLE
   */
  static RayTracingAccess unavailable() {
    return new RayTracingAccess() {
      @Override
      public boolean isAvailable() {
        return false;
      }

      @Override
      public ManagedAccelerationStructure createBottomLevel(RayTracingTriangleGeometry geometry) {
        throw unavailableFailure();
      }

      @Override
      public ManagedAccelerationStructure createTopLevel(List<RayTracingInstance> instances) {
        throw unavailableFailure();
      }

      @Override
      public ManagedRayTracingPipeline createPipeline(RayTracingPipelineDescriptor descriptor) {
        throw unavailableFailure();
      }

      @Override
      public RayTracingPassRegistration registerPass(ManagedRayTracingPipeline pipeline,
                                                     ManagedAccelerationStructure topLevel, ManagedGpuImage output) {
        throw unavailableFailure();
      }

      private RayTracingException unavailableFailure() {
        return new RayTracingException(RayTracingFailure.SERVICE_UNAVAILABLE, "Ray tracing is unavailable");
      }
    };
  }
}
