// Stand-in for the Vulkan renderer core's net.calnotix.vulkan.shader.Pipeline (not rebuilt): only what CalnoTix calls.
// Pipelines are plain here: nothing is drawn, so no layouts or shader modules are made.
package net.calnotix.vulkan.shader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.calnotix.vulkan.shader.layout.Uniform;
import net.calnotix.vulkan.util.MappedBuffer;
import net.calnotix.vulkan.memory.buffer.StorageBuffer;
import net.calnotix.vulkan.shader.descriptor.ImageDescriptor;
import net.calnotix.vulkan.shader.descriptor.StorageBufferDescriptor;
import net.calnotix.vulkan.shader.descriptor.UBO;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.buffer.UniformBuffer;
import net.calnotix.vulkan.shader.descriptor.ManualUBO;
import net.calnotix.vulkan.shader.layout.PushConstants;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;

import static org.lwjgl.vulkan.VK10.*;

import java.util.HashSet;
import java.util.Set;

public abstract class Pipeline {
    public static final Set<Pipeline> PIPELINES = new HashSet<>();

    public final String name;
    protected long pipelineLayout;
    protected long descriptorSetLayout;

    protected Pipeline(String name) {
        this.name = name;
    }

    public long getLayout() {
        return this.pipelineLayout;
    }

    public abstract void cleanUp();

    // Compute pipelines (ComputePipeline) get a real layout and shader module; descriptor sets are
    // plain (nothing dispatches compute here), so the layout has no bindings.
    public static final long PIPELINE_CACHE = VK_NULL_HANDLE;
    protected ManualUBO manualUBO;
    protected PushConstants pushConstants;
    protected DescriptorSets[] descriptorSets;

    protected void createDescriptorSetLayout() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer out = stack.mallocLong(1);
            Vulkan.checkResult(vkCreateDescriptorSetLayout(DeviceManager.vkDevice,
                    VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default(), null, out), "Failed to create descriptor set layout");
            this.descriptorSetLayout = out.get(0);
        }
    }

    protected void createPipelineLayout() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPipelineLayoutCreateInfo info = VkPipelineLayoutCreateInfo.calloc(stack).sType$Default()
                    .pSetLayouts(stack.longs(this.descriptorSetLayout));
            if (this.pushConstants != null && this.pushConstants.getSize() > 0)
                info.pPushConstantRanges(VkPushConstantRange.calloc(1, stack).stageFlags(VK_SHADER_STAGE_ALL).size(this.pushConstants.getSize()));
            LongBuffer out = stack.mallocLong(1);
            Vulkan.checkResult(vkCreatePipelineLayout(DeviceManager.vkDevice, info, null, out), "Failed to create pipeline layout");
            this.pipelineLayout = out.get(0);
        }
    }

    protected long createShaderModule(ByteBuffer spirv) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer out = stack.mallocLong(1);
            Vulkan.checkResult(vkCreateShaderModule(DeviceManager.vkDevice,
                    VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(spirv), null, out), "Failed to create shader module");
            return out.get(0);
        }
    }

    protected void createDescriptorSets(int frames) {
        this.descriptorSets = new DescriptorSets[frames];
        for (int i = 0; i < frames; i++) this.descriptorSets[i] = new DescriptorSets();
    }

    protected void destroyDescriptorSets() {
        this.descriptorSets = null;
    }

    /** Plain per-frame descriptor sets: binding records nothing. */
    public static class DescriptorSets {
        public void bindSets(VkCommandBuffer commandBuffer, UniformBuffer uniformBuffer, int bindPoint) {
        }
    }

    protected List<UBO> buffers = new ArrayList<>();
    protected Map<Integer, StorageBuffer> storageBuffers = new LinkedHashMap<>();

    public List<UBO> getBuffers() {
        return this.buffers;
    }

    protected List<ImageDescriptor> imageDescriptors = new ArrayList<>();

    public List<StorageBufferDescriptor> getStorageBuffers() {
        List<StorageBufferDescriptor> descriptors = new ArrayList<>();
        this.storageBuffers.forEach((binding, buffer) -> descriptors.add(new StorageBufferDescriptor(binding, buffer)));
        return descriptors;
    }

    public List<ImageDescriptor> getImageDescriptors() {
        return this.imageDescriptors;
    }

    /** Records bindings, push constants and buffers; ShaderLoadUtil compiles a config's shaders. */
    public static class Builder {
        private final VertexFormat vertexFormat;
        private final String name;
        final List<UBO> UBOs = new ArrayList<>();
        final Map<Integer, StorageBuffer> storageBuffers = new LinkedHashMap<>();
        final List<ImageDescriptor> imageDescriptors = new ArrayList<>();
        // Compute pipelines (ComputePipeline): shader path, SPIR-V and workgroup size.
        String shaderPath;
        ManualUBO manualUBO;
        PushConstants pushConstants;
        int computeLocalSizeX = 1, computeLocalSizeY = 1, computeLocalSizeZ = 1;
        SPIRVUtils.SPIRV computeShaderSPIRV;
        private Function<Uniform.Info, Supplier<MappedBuffer>> uniformSupplierGetter;

        public Builder(VertexFormat vertexFormat, String name) {
            this.vertexFormat = vertexFormat;
            this.name = name;
        }

        /**
         * Reads the config's "UBOs" array (each entry with a "binding") and its "PushConstants"
         * block (fields with a "name" and a "type", laid out in order at their alignment); a null
         * config has neither.
         */
        public void parseBindings(JsonObject config) {
            if (config == null) return;
            if (config.has("UBOs")) {
                for (JsonElement ubo : config.getAsJsonArray("UBOs")) this.UBOs.add(new UBO(ubo.getAsJsonObject().get("binding").getAsInt()));
            }
            if (config.has("PushConstants")) {
                List<Object> fields = new ArrayList<>();
                int size = 0;
                for (JsonElement element : config.getAsJsonArray("PushConstants")) {
                    JsonObject field = element.getAsJsonObject();
                    int bytes = switch (field.get("type").getAsString()) {
                        case "float", "int" -> 4;
                        case "vec2", "ivec2" -> 8;
                        case "vec4", "ivec4" -> 16;
                        case "mat4" -> 64;
                        default -> throw new IllegalArgumentException("Unsupported push constant type " + field.get("type"));
                    };
                    int alignment = Math.min(bytes, 16);
                    size = (size + alignment - 1) / alignment * alignment;
                    // Uniform offsets and sizes count 4-byte units.
                    fields.add(new Uniform(field.get("name").getAsString(), size / 4, bytes / 4));
                    size += bytes;
                }
                this.pushConstants = new PushConstants(size, fields);
            }
        }

        /** Legacy shaders: the converted uniform blocks and samplers. */
        public void setUniforms(List<UBO> ubos, List<ImageDescriptor> samplers) {
            this.UBOs.addAll(ubos);
            this.imageDescriptors.addAll(samplers);
        }

        /** Plain: the converted sources are not compiled. */
        public void compileShaders(String name, String vertexShader, String fragmentShader) {
        }

        /** Bundled shaders: where each uniform's data is read from. */
        public void setUniformSupplierGetter(Function<Uniform.Info, Supplier<MappedBuffer>> uniformSupplierGetter) {
            this.uniformSupplierGetter = uniformSupplierGetter;
        }

        public void addStorageBuffer(int binding, int stageFlags, StorageBuffer buffer) {
            this.storageBuffers.put(binding, buffer);
        }

        public GraphicsPipeline createGraphicsPipeline() {
            GraphicsPipeline pipeline = new GraphicsPipeline(this.name);
            pipeline.buffers = this.UBOs;
            pipeline.storageBuffers = this.storageBuffers;
            pipeline.imageDescriptors = this.imageDescriptors;
            pipeline.pushConstants = this.pushConstants;
            return pipeline;
        }
    }
}
