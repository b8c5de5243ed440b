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
import net.calnotix.vulkan.memory.buffer.StorageBuffer;
import net.calnotix.vulkan.shader.descriptor.ImageDescriptor;
import net.calnotix.vulkan.shader.descriptor.StorageBufferDescriptor;
import net.calnotix.vulkan.shader.descriptor.UBO;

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

    /** The storage buffer object bound at a binding, so its current handle is always the one used. */
    public StorageBuffer getStorageBuffer(int binding) {
        return this.storageBuffers.get(binding);
    }

    /** Records bindings and buffers; shaders are neither compiled nor loaded. */
    public static class Builder {
        private final VertexFormat vertexFormat;
        private final String name;
        private final List<UBO> UBOs = new ArrayList<>();
        private final Map<Integer, StorageBuffer> storageBuffers = new LinkedHashMap<>();

        public Builder(VertexFormat vertexFormat, String name) {
            this.vertexFormat = vertexFormat;
            this.name = name;
        }

        /** Reads the config's "UBOs" array (each entry with a "binding"); a null config has none. */
        public void parseBindings(JsonObject config) {
            if (config == null || !config.has("UBOs")) return;
            for (JsonElement ubo : config.getAsJsonArray("UBOs")) this.UBOs.add(new UBO(ubo.getAsJsonObject().get("binding").getAsInt()));
        }

        public void addStorageBuffer(int binding, int stageFlags, StorageBuffer buffer) {
            this.storageBuffers.put(binding, buffer);
        }

        public GraphicsPipeline createGraphicsPipeline() {
            GraphicsPipeline pipeline = new GraphicsPipeline(this.name);
            pipeline.buffers = this.UBOs;
            pipeline.storageBuffers = this.storageBuffers;
            return pipeline;
        }
    }
}
