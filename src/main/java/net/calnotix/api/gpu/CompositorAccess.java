package net.calnotix.api.gpu;

/**
 * Extension-scoped access to world compositing ownership.
 */
public interface CompositorAccess {

  /**
   * Indicates whether compositor ownership is currently available.
   *
   * <p>Re-check this value before requesting ownership after lifecycle notifications.</p>
   *
   * @return {@code true} when {@link #setWorldSource(ManagedGpuImage)} may be called
   */
  boolean isAvailable();

  /**
   * Selects a managed image as this extension's world-compositing source.
   *
   * <p>Only one extension may own compositor output at a time. Keep using an image as the source
   * only after receiving a successful registration.</p>
   *
   * @param source sampled compositor-source image
   * @return active registration that must eventually be closed
   * @throws GpuResourceException when another extension owns compositor output, the source is closed
   *     or incompatible, or compositor requirements are not met
   */
  CompositorRegistration setWorldSource(ManagedGpuImage source);

  /**
   * Returns unavailable compositor access.
   *
   * @return service whose methods report uniform lifecycle or access failures
   */
  static CompositorAccess unavailable() {
    // Inert fallback whose isAvailable() stays false for its whole life.
    return new CompositorAccess() {
      @Override
      public boolean isAvailable() {
        return false;
      }

      @Override
      public CompositorRegistration setWorldSource(ManagedGpuImage source) {
        // Throws instead of returning an inactive registration, so a caller never holds a handle
        // it would have to close. The source argument is never inspected.
        throw new GpuResourceException(GpuResourceFailure.SERVICE_UNAVAILABLE,
            "The world compositor is unavailable before renderer readiness or after shutdown");
      }
    };
  }
}
