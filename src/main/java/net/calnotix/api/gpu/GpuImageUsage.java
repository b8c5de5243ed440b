package net.calnotix.api.gpu;

/**
 * Immutable image usages.
 */
public enum GpuImageUsage {
  /** Allows read-only shader sampling. */
  SAMPLED,
  /** Allows storage image access. */
  STORAGE,
  /** Permits later compositor registration. */
  COMPOSITOR_SOURCE
}
