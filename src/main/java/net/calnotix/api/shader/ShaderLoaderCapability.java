package net.calnotix.api.shader;

/**
 * What the holder of the shader-loader claim may use.
 */
public enum ShaderLoaderCapability {
  MANAGED_IMAGE_UPLOAD,
  WORLD_IMAGE_COMPOSITION,
  FINAL_COMPOSITE_OBSERVATION,
  OWNER_SCOPED_RENDER_THREAD_LIFECYCLE
}
