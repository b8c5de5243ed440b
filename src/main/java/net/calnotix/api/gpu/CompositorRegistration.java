package net.calnotix.api.gpu;

/**
 * Handle for extension-owned world-compositing ownership.
 */
public interface CompositorRegistration extends AutoCloseable {

  /**
   * Indicates whether this registration still owns compositor output.
   *
   * @return {@code true} until {@link #close()} or shutdown
   */
  boolean isActive();

  /**
   * Releases compositor ownership.
   *
   * <p>A closed registration cannot be reactivated; registering another source requires a new
   * registration.</p>
   *
   * @throws GpuResourceException when source teardown cannot be completed safely
   */
  @Override
  void close();
}
