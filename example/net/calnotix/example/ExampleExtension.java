/*
 * Reports what each service of its extension context answers, in two passes. onInitialize keeps
 * the context, requests buffer device addresses and registers listeners for client ready, resource
 * reload and the BEFORE_WORLD render stage. The stage listener runs onFirstFrame on the first
 * event only. onFirstFrame rereads the requirement status, creates a 64-byte storage buffer,
 * uploads 64 zero bytes into it, tries a bottom-level acceleration structure from it and closes
 * the buffer. onShutdown uses the stored context, so onInitialize must have run first.
 */
package net.calnotix.example;

import java.nio.ByteBuffer;

import net.calnotix.api.advanced.AdvancedVulkanAccess;
import net.calnotix.api.device.DeviceCapability;
import net.calnotix.api.device.DeviceRequirementRegistration;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.extension.ExtensionMetadata;
import net.calnotix.api.extension.VulkanExtension;
import net.calnotix.api.gpu.GpuBufferDescriptor;
import net.calnotix.api.gpu.GpuBufferUsage;
import net.calnotix.api.gpu.ManagedGpuBuffer;
import net.calnotix.api.raytracing.RayTracingException;
import net.calnotix.api.raytracing.RayTracingTriangleGeometry;
import net.calnotix.api.render.RenderStage;
import net.calnotix.api.resources.ResourceId;

/**
 * An extension mod as another mod writes it: declared in its mods.toml, it logs what the services
 * of its context answer, first at initialization, then once the renderer draws its first frame.
 */
public class ExampleExtension implements VulkanExtension {
    private ExtensionContext context;
    /**
     * The handle reads its status live, so keeping it lets onFirstFrame log the status after
     * device creation, which can differ from the one logged at initialization.
     */
    private DeviceRequirementRegistration deviceAddress;
    /**
     * Set on the first BEFORE_WORLD event so that onFirstFrame runs once; every later frame skips
     * it.
     */
    private boolean rendererSeen;

    @Override
    public void onInitialize(ExtensionContext context) {
        this.context = context;
        context.logger().info("initialized as {} {}; extensions {}", context.metadata().id(), context.metadata().version(),
                context.extensions().registeredExtensions().stream().map(ExtensionMetadata::id).toList());
        context.logger().info("config folder {}", context.config().directory());
        // The request is made during onInitialize, before CalnoTix creates the device; a request
        // made once device creation has started is returned REJECTED.
        deviceAddress = context.deviceRequirements().require(DeviceCapability.BUFFER_DEVICE_ADDRESS);
        context.logger().info("buffer device address requested: {}", deviceAddress.status());
        context.logger().info("shader loader available {}, native backend API {}, pack.mcmeta present {}",
                context.shaderLoader().isAvailable(), context.nativeBackend().apiVersion(),
                context.resources().exists(ResourceId.of("minecraft", "pack.mcmeta")));
        context.events().client().onReady(event -> context.logger().info("ClientReady, API {}", event.apiVersion()));
        context.events().resourceReload().register(event -> context.logger().info("resource reload {}", event));
        context.render().registerStage(RenderStage.BEFORE_WORLD, event -> {
            if (!rendererSeen) {
                rendererSeen = true;
                onFirstFrame(context, event.context().frame().frameNumber());
            }
        });
    }

    private void onFirstFrame(ExtensionContext context, long frame) {
        context.logger().info("first frame {}; renderer initialized {}; device {}", frame, context.vulkan().isInitialized(),
                context.advancedVulkan().device().map(AdvancedVulkanAccess.DeviceInfo::deviceName).orElse("none"));
        context.logger().info("buffer device address now {}", deviceAddress.status());
        ManagedGpuBuffer buffer = context.gpuResources().createBuffer(
                GpuBufferDescriptor.of(64, GpuBufferUsage.STORAGE));
        context.logger().info("GPU buffer {} uploaded: {}", buffer.state(),
                context.gpuResources().upload(buffer, ByteBuffer.allocateDirect(64), 0).status());
        try {
            // A RayTracingException is caught and its failure category is logged, so the buffer is
            // still closed when ray tracing refuses the geometry.
            context.rayTracing().createBottomLevel(new RayTracingTriangleGeometry(buffer, 0, 3, 12, null, 0, 0));
        } catch (RayTracingException e) {
            context.logger().info("ray tracing answers {}", e.failure());
        }
        context.gpuResources().close(buffer);
        context.logger().info("compositor {}, overlays {}, scene {}, terrain chunks {}",
                context.compositor().isAvailable(), context.overlays().isAvailable(), context.scene().isAvailable(),
                context.terrainSurface().currentChunks().size());
    }

    @Override
    public void onShutdown() {
        // Relies on the context kept by onInitialize; without that call the field is null here.
        context.logger().info("shut down before the renderer closes");
    }
}
