package net.calnotix.api.raytracing;

/**
 * Level of a managed acceleration structure.
 */
public enum AccelerationStructureType {
  /** Triangle geometry. */
  BOTTOM_LEVEL,
  /** Instances of bottom-level structures. */
  TOP_LEVEL
}
