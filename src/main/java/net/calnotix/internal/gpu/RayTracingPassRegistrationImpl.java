/*
 * One trace pass that owns a descriptor set binding a managed pipeline to a top-level acceleration
 * structure and an output image. create allocates the set and adds the pass to the manager's pass
 * list. When execute is given a frame number, it runs at most once for that frame: it ends the
 * current render pass, records the trace with layout transitions and barriers, and marks the
 * output ready. Failures go through disable, which moves the pass to FAILED, while close moves it
 * to CLOSING. Both paths drop the pass from the list, invalidate the output in the compositor and
 * hand descriptor set destruction to manager.retire.
 */
package net.calnotix.internal.gpu;

import java.util.Optional;

import net.calnotix.Initializer;
import net.calnotix.api.raytracing.RayTracingFailure;
import net.calnotix.api.raytracing.RayTracingPassRegistration;
import net.calnotix.api.raytracing.RayTracingResourceState;
import net.calnotix.internal.raytracing.ShaderBindingTableLayout;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRAccelerationStructure;
import org.lwjgl.vulkan.KHRRayTracingPipeline;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkStridedDeviceAddressRegionKHR;

final class RayTracingPassRegistrationImpl implements RayTracingPassRegistration {
    /**
     * When this system property is set, only the first successful trace is recorded and later
     * execute calls return false.
     */
    private static final boolean DIAGNOSTIC_ONE_SHOT = Boolean.getBoolean("calnotix.rt.oneShot");
    /**
     * A value of 0 means use the output size. Any other value replaces that dimension, and
     * negative values make execute fail through dispatchDimension.
     */
    private static final int DIAGNOSTIC_WIDTH = Integer.getInteger("calnotix.rt.dispatchWidth", 0);
    private static final int DIAGNOSTIC_HEIGHT = Integer.getInteger("calnotix.rt.dispatchHeight", 0);
    final RayTracingManager manager;
    final String owner;
    final ManagedRayTracingPipelineImpl pipeline;
    final ManagedAccelerationStructureImpl topLevel;
    final ManagedGpuImageImpl output;
    /**
     * Volatile, so state() reads the latest write from any thread.
     */
    private volatile RayTracingResourceState state = RayTracingResourceState.READY;
    private String diagnostic = "";
    private ManagedRayTracingPipelineImpl.DescriptorSet descriptorSet;
    /**
     * Starts at Long.MIN_VALUE so an ordinary first frame number never matches it.
     */
    private long lastFrame = Long.MIN_VALUE;
    private boolean diagnosticTraceIssued;
    /**
     * Guards against queuing the descriptor set destruction twice when both disable and close run.
     */
    private boolean retirementScheduled;

    private RayTracingPassRegistrationImpl(RayTracingManager manager,
                                           String owner,
                                           ManagedRayTracingPipelineImpl pipeline,
                                           ManagedAccelerationStructureImpl topLevel,
                                           ManagedGpuImageImpl output) {
        this.manager = manager;
        this.owner = owner;
        this.pipeline = pipeline;
        this.topLevel = topLevel;
        this.output = output;
    }

    static RayTracingPassRegistrationImpl create(RayTracingManager manager,
                                                 String owner,
                                                 ManagedRayTracingPipelineImpl pipeline,
                                                 ManagedAccelerationStructureImpl topLevel,
                                                 ManagedGpuImageImpl output) {
        RayTracingPassRegistrationImpl result = new RayTracingPassRegistrationImpl(manager, owner, pipeline, topLevel, output);
        try {
            result.descriptorSet = pipeline.createDescriptorSet(topLevel, output);
            manager.passes.add(result);
            Initializer.LOGGER.info("[RT_PASS_REGISTERED] owner={} extent={}x{}", owner, output.width(), output.height());
            return result;
        } catch (RuntimeException cause) {
            // The set is non-null only if the failure came after it was created. It is destroyed
            // here because the caller receives no pass to close.
            if (result.descriptorSet != null) {
                pipeline.destroyDescriptorSet(result.descriptorSet);
            }
            throw RayTracingManager.failure(RayTracingFailure.TRACE_FAILED, "Create typed ray tracing pass", cause);
        }
    }

    boolean execute(long frame) {
        // Returns false, meaning the render pass was not ended, when the pass is not READY, has
        // already traced this frame, or has used its one-shot trace.
        if (state != RayTracingResourceState.READY || lastFrame == frame || DIAGNOSTIC_ONE_SHOT && diagnosticTraceIssued) return false;
        // Records whether endRenderPass ran, so the caller learns the render pass was closed even
        // if recording failed afterwards.
        boolean renderPassEnded = false;
        try {
            RayTracingManager.requireReady(pipeline.state(), "Ray tracing pipeline");
            RayTracingManager.requireReady(topLevel.state(), "Ray tracing TLAS");
            RayTracingManager.requireActive(output.state(), output.pendingOperations(), "Ray tracing output image");
            // The product is computed in long and checked with multiplyExact. For example, 1920 ×
            // 1080 gives 2,073,600, which is compared with the device invocation limit.
            long invocations = Math.multiplyExact((long) output.width(), (long) output.height());
            if (invocations > manager.properties().maxDispatchInvocations) {
                throw RayTracingManager.failure(RayTracingFailure.INVALID_RESOURCE, "Trace extent exceeds the selected device ray-dispatch invocation limit");
            }
            // The limit is checked a second time because the diagnostic overrides can give a
            // dispatch larger than the output image.
            int dispatchWidth = dispatchDimension(DIAGNOSTIC_WIDTH, output.width());
            int dispatchHeight = dispatchDimension(DIAGNOSTIC_HEIGHT, output.height());
            long dispatchInvocations = Math.multiplyExact((long) dispatchWidth, (long) dispatchHeight);
            if (dispatchInvocations > manager.properties().maxDispatchInvocations) {
                throw RayTracingManager.failure(RayTracingFailure.INVALID_RESOURCE, "Diagnostic trace extent exceeds the selected device ray-dispatch invocation limit");
            }
            VkCommandBuffer command = Renderer.getCommandBuffer();
            // With no command buffer, nothing changes and lastFrame stays as it was, so a later
            // call for the same frame may still trace.
            if (command == null) return false;
            Renderer.getInstance().endRenderPass(command);
            renderPassEnded = true;
            recordTrace(command, dispatchWidth, dispatchHeight);
            output.markContentReady();
            lastFrame = frame;
            // This is set on every successful trace but only consulted when one-shot mode is on.
            diagnosticTraceIssued = true;
            Initializer.LOGGER.info("[RT_TRACE] owner={} frame={} extent={}x{} oneShot={}", owner, frame, dispatchWidth, dispatchHeight, DIAGNOSTIC_ONE_SHOT);
            return renderPassEnded;
        } catch (RuntimeException cause) {
            disable("Typed ray tracing dispatch failed: " + cause.getMessage());
            Initializer.LOGGER.error("[RT_TRACE_FAILED] owner={} frame={}", owner, frame, cause);
            return renderPassEnded;
        }
    }

    private void recordTrace(VkCommandBuffer command, int dispatchWidth, int dispatchHeight) {
        // Numbered checkpoints 1 to 7 are recorded in order between the recording steps.
        RayTracingManager.checkpoint(command, 1L);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VulkanImage image = output.vulkanImage();
            int oldLayout = image.getCurrentLayout();
            int sourceStage;
            int sourceAccess;
            // The source stage and access follow the current layout. UNDEFINED needs no prior
            // access and discards contents. GENERAL follows an earlier trace write. Any other
            // layout is treated as a fragment shader read.
            if (oldLayout == VK10.VK_IMAGE_LAYOUT_UNDEFINED) {
                sourceStage = VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT; sourceAccess = 0;
            } else if (oldLayout == VK10.VK_IMAGE_LAYOUT_GENERAL) {
                sourceStage = KHRRayTracingPipeline.VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR; sourceAccess = VK10.VK_ACCESS_SHADER_WRITE_BIT;
            } else {
                sourceStage = VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT; sourceAccess = VK10.VK_ACCESS_SHADER_READ_BIT;
            }
            RayTracingManager.checkpoint(command, 2L);
            // The image moves to GENERAL so the ray tracing stage can write it.
            VulkanImage.transitionLayout(stack, command, image, oldLayout, VK10.VK_IMAGE_LAYOUT_GENERAL, sourceStage, sourceAccess, KHRRayTracingPipeline.VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR, VK10.VK_ACCESS_SHADER_WRITE_BIT);
            RayTracingManager.checkpoint(command, 3L);
            RayTracingManager.checkpoint(command, 4L);
            VK10.vkCmdBindPipeline(command, KHRRayTracingPipeline.VK_PIPELINE_BIND_POINT_RAY_TRACING_KHR, pipeline.pipeline());
            // The single descriptor set is bound at set index 0 of the pipeline layout.
            VK10.vkCmdBindDescriptorSets(command, KHRRayTracingPipeline.VK_PIPELINE_BIND_POINT_RAY_TRACING_KHR, pipeline.pipelineLayout(), 0, stack.longs(descriptorSet.set()), null);
            RayTracingManager.checkpoint(command, 5L);
            VkStridedDeviceAddressRegionKHR raygen = region(stack, pipeline.sbtBaseAddress(), pipeline.sbtLayout().raygen());
            VkStridedDeviceAddressRegionKHR miss = region(stack, pipeline.sbtBaseAddress(), pipeline.sbtLayout().miss());
            VkStridedDeviceAddressRegionKHR hit = region(stack, pipeline.sbtBaseAddress(), pipeline.sbtLayout().triangleHit());
            // The callable region is all zeros because no callable entries are referenced.
            VkStridedDeviceAddressRegionKHR callable = VkStridedDeviceAddressRegionKHR.calloc(stack).deviceAddress(0L).stride(0L).size(0L);
            // Makes earlier acceleration structure build writes visible to acceleration structure
            // reads in the ray tracing stage.
            RayTracingManager.barrier(command, stack,
                    KHRAccelerationStructure.VK_PIPELINE_STAGE_ACCELERATION_STRUCTURE_BUILD_BIT_KHR, KHRAccelerationStructure.VK_ACCESS_ACCELERATION_STRUCTURE_WRITE_BIT_KHR,
                    KHRRayTracingPipeline.VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR, KHRAccelerationStructure.VK_ACCESS_ACCELERATION_STRUCTURE_READ_BIT_KHR);
            // Makes host writes visible to shader reads in the ray tracing stage.
            RayTracingManager.barrier(command, stack,
                    VK10.VK_PIPELINE_STAGE_HOST_BIT, VK10.VK_ACCESS_HOST_WRITE_BIT,
                    KHRRayTracingPipeline.VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR, VK10.VK_ACCESS_SHADER_READ_BIT);
            RayTracingManager.checkpoint(command, 6L);
            // The depth is 1, so the dispatch is a single 2D grid of dispatchWidth ×
            // dispatchHeight rays.
            KHRRayTracingPipeline.vkCmdTraceRaysKHR(command, raygen, miss, hit, callable, dispatchWidth, dispatchHeight, 1);
            RayTracingManager.checkpoint(command, 7L);
            // Returns the image to SHADER_READ_ONLY_OPTIMAL for fragment sampling, which is the
            // case the final branch above handles on the next trace.
            VulkanImage.transitionLayout(stack, command, image, VK10.VK_IMAGE_LAYOUT_GENERAL, VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL, KHRRayTracingPipeline.VK_PIPELINE_STAGE_RAY_TRACING_SHADER_BIT_KHR, VK10.VK_ACCESS_SHADER_WRITE_BIT, VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, VK10.VK_ACCESS_SHADER_READ_BIT);
        }
    }

    /**
     * An override of 0 yields the fallback, so 0 with width 1280 gives 1280. An override of 512
     * gives 512, and -1 throws INVALID_RESOURCE.
     */
    private static int dispatchDimension(int override, int fallback) {
        if (override == 0) return fallback;
        if (override < 1) {
            throw RayTracingManager.failure(RayTracingFailure.INVALID_RESOURCE, "Diagnostic trace dimensions must be positive");
        }
        return override;
    }

    /**
     * Each region's address is the table base plus its offset, so base 65536 with offset 64 gives
     * 65600. Stride and size are copied from the layout.
     */
    private static VkStridedDeviceAddressRegionKHR region(MemoryStack stack, long base, ShaderBindingTableLayout.Region region) {
        return VkStridedDeviceAddressRegionKHR.calloc(stack).deviceAddress(base + region.offset()).stride(region.stride()).size(region.size());
    }

    void disable(String message) {
        // Returns early if the pass is already closing, closed or failed, so the first failure's
        // message is kept.
        if (state == RayTracingResourceState.CLOSED || state == RayTracingResourceState.CLOSING || state == RayTracingResourceState.FAILED) return;
        state = RayTracingResourceState.FAILED;
        // A null or blank message falls back to a generic failure text, so failureDiagnostic is
        // non-empty once the pass has failed.
        diagnostic = message == null || message.isBlank() ? "Ray tracing pass failed" : message;
        output.invalidateContent();
        WorldCompositorManager.INSTANCE.invalidateImage(output);
        manager.passes.remove(this);
        if (!retirementScheduled) {
            retirementScheduled = true;
            // The descriptor set is destroyed later through manager.retire rather than here, and
            // the field is cleared once that runs.
            manager.retire(() -> {
                pipeline.destroyDescriptorSet(descriptorSet);
                descriptorSet = null;
            });
        }
    }

    @Override public RayTracingResourceState state() { return state; }
    @Override public Optional<String> failureDiagnostic() { return diagnostic.isEmpty() ? Optional.empty() : Optional.of(diagnostic); }

    /**
     * Must run on the render thread. A FAILED pass ignores close and stays FAILED. CLOSED is
     * reached only when the retire callback runs, so CLOSING covers the gap before then.
     */
    @Override public void close() {
        RayTracingManager.requireRenderThread();
        if (state == RayTracingResourceState.CLOSED || state == RayTracingResourceState.CLOSING || state == RayTracingResourceState.FAILED) return;
        state = RayTracingResourceState.CLOSING;
        output.invalidateContent();
        WorldCompositorManager.INSTANCE.invalidateImage(output);
        manager.passes.remove(this);
        if (!retirementScheduled) {
            retirementScheduled = true;
            manager.retire(() -> { pipeline.destroyDescriptorSet(descriptorSet); descriptorSet = null; state = RayTracingResourceState.CLOSED; });
        }
    }
}
