package net.calnotix.api.raytracing;

import java.util.Optional;

/**
 * A registered per-frame trace into a managed storage image.
 */
public interface RayTracingPassRegistration extends AutoCloseable {
  /** @return READY while the pass traces each frame */
  RayTracingResourceState state();

  /** @return why the pass was disabled, when it was */
  Optional<String> failureDiagnostic();

  /** Stops tracing and releases the pass. */
  @Override
  void close();
}
