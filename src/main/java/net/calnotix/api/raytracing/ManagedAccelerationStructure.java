package net.calnotix.api.raytracing;

import java.util.Optional;

/**
 * Extension-owned acceleration structure.
 */
public interface ManagedAccelerationStructure extends AutoCloseable {
  /** @return bottom or top level */
  AccelerationStructureType type();

  /** @return current lifecycle state; READY once its build has completed */
  RayTracingResourceState state();

  /** @return why the structure failed, when it did */
  Optional<String> failureDiagnostic();

  /** Releases the structure once the GPU and dependent top-level structures no longer use it. */
  @Override
  void close();
}
