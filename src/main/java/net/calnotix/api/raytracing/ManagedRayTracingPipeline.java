package net.calnotix.api.raytracing;

import java.util.Optional;

/**
 * Extension-owned ray tracing pipeline (raygen, miss and closest-hit).
 */
public interface ManagedRayTracingPipeline extends AutoCloseable {
  /** @return current lifecycle state */
  RayTracingResourceState state();

  /** @return why the pipeline failed, when it did */
  Optional<String> failureDiagnostic();

  /** Releases the pipeline; passes using it are disabled. */
  @Override
  void close();
}
