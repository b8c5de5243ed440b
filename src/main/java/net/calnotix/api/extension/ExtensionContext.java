package net.calnotix.api.extension;

import net.calnotix.api.advanced.AdvancedVulkanAccess;
import net.calnotix.api.capabilities.CapabilityAccess;
import net.calnotix.api.config.ConfigAccess;
import net.calnotix.api.device.DeviceRequirementAccess;
import net.calnotix.api.events.CalnoTixEvents;
import net.calnotix.api.gpu.CompositorAccess;
import net.calnotix.api.gpu.GpuResourceAccess;
import net.calnotix.api.nativebackend.NativeBackendAccess;
import net.calnotix.api.overlay.OverlayRenderAccess;
import net.calnotix.api.raytracing.RayTracingAccess;
import net.calnotix.api.rendering.RenderAccess;
import net.calnotix.api.resources.ResourceAccess;
import net.calnotix.api.scene.SceneAccess;
import net.calnotix.api.shader.ShaderLoaderAccess;
import net.calnotix.api.terrain.TerrainSurfaceAccess;
import net.calnotix.api.vulkan.VulkanAccess;

/**
 * Entry point supplied to a {@link VulkanExtension}.
 *
 * <p>This interface provides a curated API for lifecycle and configuration services.
 * Preserve a Vulkan instance or device only when the renderer reports it is ready, and
 * keep rendering work on the client thread.</p>
 */
public interface ExtensionContext {

  /**
   * Returns the currently executing extension's metadata.
   *
   * @return metadata supplied during discovery
   */
  ExtensionMetadata metadata();

  /**
   * Returns synchronized Vulkan lifecycle access.
   *
   * @return access to renderer readiness and Vulkan object retrieval
   */
  VulkanAccess vulkan();

  /**
   * Returns client rendering-thread services.
   *
   * @return access to hooks and renderer-owned resources
   */
  RenderAccess render();

  /**
   * Returns client resource-loading services.
   *
   * @return access to resource packs and shader-loaded hooks
   */
  ResourceAccess resources();

  /**
   * Returns extension-scoped lifecycle and world-rendering events.
   *
   * @return event bus whose subscriptions are closed when the owning extension shuts down
   */
  CalnoTixEvents events();

  /**
   * Returns capability negotiation services.
   *
   * @return access to named capability tokens
   */
  CapabilityAccess capabilities();

  /**
   * Returns extension configuration services.
   *
   * @return access to extension configuration
   */
  ConfigAccess config();

  /**
   * Returns an extension-scoped logger.
   *
   * @return logger that prefixes messages with the extension id
   */
  ExtensionLogger logger();

  /**
   * Returns read-only introspection of the registered extensions.
   *
   * @return extension manager view
   */
  ExtensionManager extensions();

  /**
   * Returns advanced direct Vulkan access.
   *
   * @return unavailable unless this context grants advanced Vulkan access
   */
  default AdvancedVulkanAccess advancedVulkan() {
    // Optional services below default to an inert unavailable() object rather than null, so
    // callers can always invoke them. A context grants a service only by overriding the matching
    // method.
    return AdvancedVulkanAccess.unavailable();
  }

  /**
   * Returns native backend services.
   *
   * @return unavailable unless this context grants native backend access
   */
  default NativeBackendAccess nativeBackend() {
    return NativeBackendAccess.unavailable();
  }

  /**
   * Returns explicit logical-device requirement access.
   *
   * @return unavailable unless this context grants device-requirement access
   */
  default DeviceRequirementAccess deviceRequirements() {
    return DeviceRequirementAccess.unavailable();
  }

  /**
   * Returns CalnoTix-owned GPU resource access.
   *
   * @return unavailable unless this context grants GPU resource access; use
   *     {@link GpuResourceAccess#isAvailable()} before relying on it
   */
  default GpuResourceAccess gpuResources() {
    // The fallback reports isAvailable() as false, reports zero owned resources and bytes, and
    // throws SERVICE_UNAVAILABLE from every create, upload and close.
    return GpuResourceAccess.unavailable();
  }

  /**
   * Returns compositor ownership access.
   *
   * @return unavailable unless this context grants compositor access
   */
  default CompositorAccess compositor() {
    // The fallback reports isAvailable() as false and throws SERVICE_UNAVAILABLE from
    // setWorldSource, so no registration ever needs closing.
    return CompositorAccess.unavailable();
  }

  /**
   * Returns renderer-independent scene access.
   *
   * @return unavailable unless this context grants scene access
   */
  default SceneAccess scene() {
    return SceneAccess.unavailable();
  }

  /**
   * Returns renderer-independent ray tracing access.
   *
   * @return unavailable unless this context grants ray tracing access
   */
  default RayTracingAccess rayTracing() {
    return RayTracingAccess.unavailable();
  }

  /**
   * Returns extension-owned overlay rendering access.
   *
   * @return unavailable unless this context grants overlay rendering access
   */
  default OverlayRenderAccess overlays() {
    return OverlayRenderAccess.unavailable();
  }

  /**
   * Returns terrain-surface rewrite-task access.
   *
   * @return unavailable unless this context grants terrain-surface access
   */
  default TerrainSurfaceAccess terrainSurface() {
    return TerrainSurfaceAccess.unavailable();
  }

  /**
   * Returns shader-loading access.
   *
   * @return unavailable unless this context grants shader-loading access
   */
  default ShaderLoaderAccess shaderLoader() {
    return ShaderLoaderAccess.unavailable();
  }
}
