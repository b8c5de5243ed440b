package net.calnotix.api.shader;

/**
 * The shader-loader claim held by one extension. It is revoked when the extension shuts down.
 */
public interface ShaderLoaderRegistration extends AutoCloseable {

  /**
   * Reports whether this claim is still held.
   *
   * @return {@code false} once closed or revoked
   */
  boolean isActive();

  /**
   * Releases the claim.
   */
  @Override
  void close();
}
