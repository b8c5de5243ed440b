/*
 * Builds and owns a Vulkan compute pipeline, then records its dispatches. The constructor copies
 * the descriptor configuration from the builder and creates the objects in dependency order:
 * descriptor set layout, pipeline layout, shader module, pipeline and per-frame descriptor sets.
 * Both dispatch methods bind the pipeline and that frame's descriptor sets, record the dispatch,
 * and report the pipeline to the Renderer as used. cleanUp destroys the Vulkan handles and removes
 * the pipeline from the shared PIPELINES list and the renderer's used set.
 */
package net.calnotix.vulkan.shader;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import net.calnotix.dev.PerformanceProbe;
import net.calnotix.dev.Phase4Commands;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.buffer.Buffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkComputePipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK10.*;

public class ComputePipeline extends Pipeline {
    private long computeShaderModule = 0L;
    private long computePipeline = 0L;

    private final int localSizeX;
    private final int localSizeY;
    private final int localSizeZ;

    /**
     * The order matters: the pipeline layout needs the descriptor set layout, and
     * createComputePipeline reads both pipelineLayout and computeShaderModule. One descriptor set
     * group is made per frame from Renderer.getFramesNum(), and dispatch indexes them by
     * currentFrame.
     */
    ComputePipeline(Builder builder) {
        super(builder.shaderPath);

        this.buffers = builder.UBOs;
        this.storageBuffers = builder.storageBuffers;
        this.manualUBO = builder.manualUBO;
        this.imageDescriptors = builder.imageDescriptors;
        this.pushConstants = builder.pushConstants;

        this.localSizeX = builder.computeLocalSizeX;
        this.localSizeY = builder.computeLocalSizeY;
        this.localSizeZ = builder.computeLocalSizeZ;

        createDescriptorSetLayout();
        createPipelineLayout();
        this.createShaderModule(builder.computeShaderSPIRV);
        this.createComputePipeline();
        this.createDescriptorSets(Renderer.getFramesNum());

        // Registration is undone in cleanUp.
        PIPELINES.add(this);
    }

    public int localSizeX() {
        return this.localSizeX;
    }

    public int localSizeY() {
        return this.localSizeY;
    }

    public int localSizeZ() {
        return this.localSizeZ;
    }

    /**
     * Each group count is clamped to at least 1, so a call with (0, 4, 0) records a dispatch of
     * (1, 4, 1).
     */
    public void dispatch(VkCommandBuffer commandBuffer, int currentFrame, int groupCountX, int groupCountY, int groupCountZ) {
        PerformanceProbe.count(PerformanceProbe.Count.PIPELINE_BINDS);
        // Only the bind is timed, and the finally block stops the probe even if the bind throws.
        long pipelineMark = PerformanceProbe.start(PerformanceProbe.Cpu.COMMAND_PIPELINE);
        try {
            if (Phase4Commands.ENABLED) {
                Phase4Commands.vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_COMPUTE, this.computePipeline);
            } else {
                vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_COMPUTE, this.computePipeline);
            }
        } finally {
            PerformanceProbe.stop(PerformanceProbe.Cpu.COMMAND_PIPELINE, pipelineMark);
        }

        // currentFrame must lie between 0 and the frame count minus 1, or the array access fails.
        this.descriptorSets[currentFrame].bindSets(commandBuffer, Renderer.getDrawer().getUniformBuffer(), VK_PIPELINE_BIND_POINT_COMPUTE);
        vkCmdDispatch(commandBuffer, Math.max(1, groupCountX), Math.max(1, groupCountY), Math.max(1, groupCountZ));

        // Marks the pipeline as used so the renderer can track which pipelines the recorded work
        // relies on.
        Renderer.getInstance().addUsedPipeline(this);
    }

    /**
     * The group counts are read by the GPU from argsBuffer at argsOffset when the command
     * executes, so no clamping happens here. Vulkan requires the offset to be a multiple of 4.
     */
    public void dispatchIndirect(VkCommandBuffer commandBuffer, int currentFrame, Buffer argsBuffer, long argsOffset) {
        PerformanceProbe.count(PerformanceProbe.Count.PIPELINE_BINDS);
        long pipelineMark = PerformanceProbe.start(PerformanceProbe.Cpu.COMMAND_PIPELINE);
        try {
            if (Phase4Commands.ENABLED) {
                Phase4Commands.vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_COMPUTE, this.computePipeline);
            } else {
                vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_COMPUTE, this.computePipeline);
            }
        } finally {
            PerformanceProbe.stop(PerformanceProbe.Cpu.COMMAND_PIPELINE, pipelineMark);
        }

        this.descriptorSets[currentFrame].bindSets(commandBuffer, Renderer.getDrawer().getUniformBuffer(), VK_PIPELINE_BIND_POINT_COMPUTE);
        vkCmdDispatchIndirect(commandBuffer, argsBuffer.getId(), argsOffset);

        Renderer.getInstance().addUsedPipeline(this);
    }

    /**
     * The SPIR-V is freed in finally, so its memory is released whether module creation succeeds
     * or throws.
     */
    private void createShaderModule(SPIRVUtils.SPIRV computeShaderSPIRV) {
        try {
            this.computeShaderModule = createShaderModule(computeShaderSPIRV.bytecode());
        } finally {
            computeShaderSPIRV.free();
        }
    }

    /**
     * Every struct lives on the MemoryStack frame, so it is valid only inside this try block,
     * which is long enough for vkCreateComputePipelines.
     */
    private void createComputePipeline() {
        try (MemoryStack stack = stackPush()) {
            ByteBuffer entryPoint = stack.UTF8("main");

            VkPipelineShaderStageCreateInfo shaderStageInfo = VkPipelineShaderStageCreateInfo.calloc(stack);
            shaderStageInfo.sType(VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO);
            shaderStageInfo.stage(VK_SHADER_STAGE_COMPUTE_BIT);
            shaderStageInfo.module(this.computeShaderModule);
            shaderStageInfo.pName(entryPoint);

            VkComputePipelineCreateInfo.Buffer pipelineInfo = VkComputePipelineCreateInfo.calloc(1, stack);
            pipelineInfo.sType(VK_STRUCTURE_TYPE_COMPUTE_PIPELINE_CREATE_INFO);
            pipelineInfo.stage(shaderStageInfo);
            pipelineInfo.layout(this.pipelineLayout);
            // A null base handle together with index -1 means the pipeline is not created as a
            // derivative.
            pipelineInfo.basePipelineHandle(VK_NULL_HANDLE);
            pipelineInfo.basePipelineIndex(-1);

            LongBuffer pPipeline = stack.mallocLong(1);
            // Vulkan.checkResult receives the pipeline name so that a creation failure identifies
            // which shader failed.
            Vulkan.checkResult(vkCreateComputePipelines(DeviceManager.vkDevice, PIPELINE_CACHE, pipelineInfo, null, pPipeline),
                    "Failed to create compute pipeline " + this.name);
            this.computePipeline = pPipeline.get(0);
        }
    }

    /**
     * The shader module can be destroyed first because Vulkan does not need it once the pipeline
     * exists. Descriptor sets are destroyed before their layout.
     */
    @Override
    public void cleanUp() {
        vkDestroyShaderModule(DeviceManager.vkDevice, this.computeShaderModule, null);

        this.destroyDescriptorSets();

        vkDestroyPipeline(DeviceManager.vkDevice, this.computePipeline, null);
        vkDestroyDescriptorSetLayout(DeviceManager.vkDevice, this.descriptorSetLayout, null);
        vkDestroyPipelineLayout(DeviceManager.vkDevice, this.pipelineLayout, null);

        PIPELINES.remove(this);
        Renderer.getInstance().removeUsedPipeline(this);
    }
}
