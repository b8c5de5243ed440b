package net.calnotix.api.shader;

import java.util.Set;

/**
 * Process-wide exclusive claim for a shader loader: one extension at a time.
 */
public interface ShaderLoaderAccess {

  /**
   * Reports whether the claim is free.
   *
   * @return {@code true} when no extension holds the claim
   */
  boolean isAvailable();

  /**
   * Returns what the claim grants.
   *
   * @return capability set
   */
  Set<ShaderLoaderCapability> capabilities();

  /**
   * Takes the claim.
   *
   * @return the registration
   * @throws IllegalStateException if another registration holds the claim
   */
  ShaderLoaderRegistration claim();

  /**
   * Returns an access whose claim always fails.
   *
   * @return inert shader-loader access
   */
  static ShaderLoaderAccess unavailable() {
    return new ShaderLoaderAccess() {
      @Override
      public boolean isAvailable() {
        return false;
      }

      @Override
      public Set<ShaderLoaderCapability> capabilities() {
        return Set.of();
      }

      @Override
      public ShaderLoaderRegistration claim() {
        throw new IllegalStateException("Shader-loader access is unavailable");
      }
    };
  }
}
