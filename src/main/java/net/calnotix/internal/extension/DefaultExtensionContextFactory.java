/*
 * Builds the context object each extension receives, combining per-extension services with shared
 * ones. Per-extension pieces are keyed by the metadata id: a tagged logger, a private config
 * directory, and access objects created from the id. Shared pieces include the extension manager,
 * the device requirement registry, and the scene and terrain managers. The render hooks and native
 * backend come from the events object. The result is an immutable record that satisfies
 * ExtensionContext through its accessors.
 */
package net.calnotix.internal.extension;

import java.nio.file.Path;

import net.calnotix.Initializer;
import net.calnotix.api.advanced.AdvancedVulkanAccess;
import net.calnotix.api.capabilities.CapabilityAccess;
import net.calnotix.api.capabilities.VulkanCapabilities;
import net.calnotix.api.config.ConfigAccess;
import net.calnotix.api.device.DeviceRequirementAccess;
import net.calnotix.api.events.CalnoTixEvents;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.extension.ExtensionLogger;
import net.calnotix.api.extension.ExtensionManager;
import net.calnotix.api.extension.ExtensionMetadata;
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
import net.calnotix.internal.device.DeviceRequirementAccessImpl;
import net.calnotix.internal.device.DeviceRequirementRegistry;
import net.calnotix.internal.gpu.ManagedGpuResourceManager;
import net.calnotix.internal.gpu.RayTracingManager;
import net.calnotix.internal.gpu.WorldCompositorManager;
import net.calnotix.internal.overlay.OverlayManager;
import net.calnotix.internal.scene.SceneManager;
import net.calnotix.internal.terrain.TerrainSurfaceManager;

final class DefaultExtensionContextFactory implements ExtensionContextFactory {
	@Override
	public ExtensionContext create(ExtensionMetadata metadata, CalnoTixEventsImpl events, Path configDirectory) {
		// Log output is tagged with the extension id so messages from different addons can be told
		// apart.
		ExtensionLogger logger = new Log4jExtensionLogger(Initializer.LOGGER, metadata.id());
		// This one instance backs both the vulkan accessor and the capability view, so the two
		// always agree.
		VulkanAccess vulkan = new VulkanAccessImpl();
		// Each addon gets its own config directory. For example, id "foo" maps to
		// <config>/calnotix-addons/foo, made absolute and normalized.
		Path addonConfigDirectory = configDirectory.resolve("calnotix-addons").resolve(metadata.id()).toAbsolutePath().normalize();
		// Arguments are positional and must follow the record's component order exactly; swapping
		// two of the same type would still compile.
		return new DefaultExtensionContext(
				metadata,
				vulkan,
				new RenderAccessImpl(events.renderHooks()),
				new ResourceAccessImpl(),
				events,
				new CapabilityAccessImpl(vulkan),
				new ConfigAccessImpl(addonConfigDirectory),
				logger,
				ExtensionManagerImpl.INSTANCE,
				new AdvancedVulkanAccessImpl(),
				events.nativeBackend(),
				new DeviceRequirementAccessImpl(metadata.id(), DeviceRequirementRegistry.INSTANCE),
				ManagedGpuResourceManager.productionAccess(metadata.id()),
				OverlayManager.productionAccess(metadata.id()),
				WorldCompositorManager.productionAccess(metadata.id()),
				SceneManager.INSTANCE.access(),
				RayTracingManager.productionAccess(metadata.id()),
				TerrainSurfaceManager.INSTANCE.access(),
				ShaderLoaderManager.productionAccess(metadata.id()));
	}

	/**
	 * The component names double as ExtensionContext's accessor methods, so renaming one breaks
	 * the interface match.
	 */
	private record DefaultExtensionContext(
			ExtensionMetadata metadata,
			VulkanAccess vulkan,
			RenderAccess render,
			ResourceAccess resources,
			CalnoTixEvents events,
			CapabilityAccess capabilities,
			ConfigAccess config,
			ExtensionLogger logger,
			ExtensionManager extensions,
			AdvancedVulkanAccess advancedVulkan,
			NativeBackendAccess nativeBackend,
			DeviceRequirementAccess deviceRequirements,
			GpuResourceAccess gpuResources,
			OverlayRenderAccess overlays,
			CompositorAccess compositor,
			SceneAccess scene,
			RayTracingAccess rayTracing,
			TerrainSurfaceAccess terrainSurface,
			ShaderLoaderAccess shaderLoader) implements ExtensionContext {}

	private static final class CapabilityAccessImpl implements CapabilityAccess {
		private final VulkanAccess vulkan;

		private CapabilityAccessImpl(VulkanAccess vulkan) { this.vulkan = vulkan; }

		/**
		 * Each call returns a new view whose answers are read live from VulkanAccess, not captured
		 * when the view is made.
		 */
		@Override public VulkanCapabilities vulkan() {
			return new VulkanCapabilities() {
				@Override public boolean isSupported() { return CapabilityAccessImpl.this.vulkan.isInitialized(); }
				@Override public boolean isCompatibilityMode() { return CapabilityAccessImpl.this.vulkan.isCompatibilityMode(); }
			};
		}
	}

	private record ConfigAccessImpl(Path directory) implements ConfigAccess {
		/**
		 * Normalizes again in the compact constructor, which has no effect on a path that is
		 * already absolute and normalized; a null directory throws here.
		 */
		private ConfigAccessImpl { directory = directory.toAbsolutePath().normalize(); }
	}
}
