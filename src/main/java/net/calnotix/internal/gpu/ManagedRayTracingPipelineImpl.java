/*
 * Builds a fixed three-shader ray tracing pipeline (ray generation, miss, triangle closest-hit)
 * and its shader binding table from a descriptor, then manages its lifetime. create runs in order:
 * shader modules, stages and groups, the two-binding descriptor set layout and pipeline layout,
 * the pipeline itself, then the shader binding table buffer filled with the three group handles.
 * Only after all of that succeeds is the object marked READY and added to manager.pipelines; any
 * RuntimeException inside releases what was built and is rethrown as PIPELINE_CREATION_FAILED.
 * Package code reads the handles and table layout through the accessors and builds per-pass
 * descriptor sets with createDescriptorSet. close marks the pipeline CLOSING and hands destruction
 * to manager.retire, whose callback sets CLOSED and unregisters it.
 */
package net.calnotix.internal.gpu;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.Optional;

import net.calnotix.Initializer;
import net.calnotix.api.raytracing.ManagedRayTracingPipeline;
import net.calnotix.api.raytracing.RayTracingFailure;
import net.calnotix.api.raytracing.RayTracingPipelineDescriptor;
import net.calnotix.api.raytracing.RayTracingResourceState;
import net.calnotix.internal.raytracing.ShaderBindingTableLayout;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.KHRAccelerationStructure;
import org.lwjgl.vulkan.KHRRayTracingPipeline;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkRayTracingPipelineCreateInfoKHR;
import org.lwjgl.vulkan.VkRayTracingShaderGroupCreateInfoKHR;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;
import org.lwjgl.vulkan.VkWriteDescriptorSetAccelerationStructureKHR;

final class ManagedRayTracingPipelineImpl implements ManagedRayTracingPipeline {
    final RayTracingManager manager;
    final String owner;
    /**
     * Volatile so that state() sees the values written by create, close and the retirement
     * callback.
     */
    private volatile RayTracingResourceState state = RayTracingResourceState.PENDING;
    private String diagnostic = "";
    private long pipeline;
    private long pipelineLayout;
    private long descriptorSetLayout;
    /**
     * Backing buffer for the shader binding table. It is larger than the table by up to
     * baseAlignment - 1 bytes, so the table can start at an aligned address inside it.
     */
    private RayTracingManager.Storage sbt;
    private ShaderBindingTableLayout.Layout sbtLayout;
    /**
     * Device address where the table starts, aligned to the device base alignment. It can lie past
     * the buffer's own start address by the difference computed in createSbt.
     */
    private long sbtBaseAddress;
    /**
     * Makes sure close queues only one retirement callback, even if close runs again before that
     * callback has finished.
     */
    private boolean retirementScheduled;

    private ManagedRayTracingPipelineImpl(RayTracingManager manager, String owner) {
        this.manager = manager;
        this.owner = owner;
    }

    static ManagedRayTracingPipelineImpl create(RayTracingManager manager, String owner, RayTracingPipelineDescriptor descriptor) {
        // This check runs before the try block, so a null descriptor fails with INVALID_SHADER and
        // is not re-wrapped as a pipeline creation failure.
        if (descriptor == null) throw RayTracingManager.failure(RayTracingFailure.INVALID_SHADER, "Pipeline descriptor is required");
        ManagedRayTracingPipelineImpl result = new ManagedRayTracingPipelineImpl(manager, owner);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            RayTracingDeviceProperties properties = manager.properties();
            if (properties.maxRayRecursionDepth < 1) throw RayTracingManager.failure(RayTracingFailure.CAPABILITY_NOT_ENABLED, "The selected device cannot support recursion depth one");
            // Modules start at 0 so the finally block destroys only the ones that were actually
            // created. It also runs on success, because the built pipeline does not need its
            // modules after creation.
            long raygenModule = 0, missModule = 0, hitModule = 0;
            try {
                raygenModule = createShaderModule(manager, descriptor.raygen().spirv(), stack);
                missModule = createShaderModule(manager, descriptor.miss().spirv(), stack);
                hitModule = createShaderModule(manager, descriptor.closestHit().spirv(), stack);
                // Stage indices 0, 1 and 2 are the shader indices that the group entries below
                // refer to.
                VkPipelineShaderStageCreateInfo.Buffer stages = VkPipelineShaderStageCreateInfo.calloc(3, stack);
                stage(stages.get(0), KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR, raygenModule, descriptor.raygen().entryPoint(), stack);
                stage(stages.get(1), KHRRayTracingPipeline.VK_SHADER_STAGE_MISS_BIT_KHR, missModule, descriptor.miss().entryPoint(), stack);
                stage(stages.get(2), KHRRayTracingPipeline.VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR, hitModule, descriptor.closestHit().entryPoint(), stack);
                // Group order (ray generation, miss, hit) is the handle order that createSbt reads
                // back: group i's handle sits at byte offset i * handleSize.
                VkRayTracingShaderGroupCreateInfoKHR.Buffer groups = VkRayTracingShaderGroupCreateInfoKHR.calloc(3, stack);
                groups.get(0).sType$Default().type(KHRRayTracingPipeline.VK_RAY_TRACING_SHADER_GROUP_TYPE_GENERAL_KHR).generalShader(0).closestHitShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR).anyHitShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR).intersectionShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR);
                groups.get(1).sType$Default().type(KHRRayTracingPipeline.VK_RAY_TRACING_SHADER_GROUP_TYPE_GENERAL_KHR).generalShader(1).closestHitShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR).anyHitShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR).intersectionShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR);
                groups.get(2).sType$Default().type(KHRRayTracingPipeline.VK_RAY_TRACING_SHADER_GROUP_TYPE_TRIANGLES_HIT_GROUP_KHR).generalShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR).closestHitShader(2).anyHitShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR).intersectionShader(KHRRayTracingPipeline.VK_SHADER_UNUSED_KHR);
                // The layouts must exist before the create info is filled in, because it reads
                // result.pipelineLayout.
                createFixedLayout(result, stack);
                // Recursion depth 1 matches the maxRayRecursionDepth >= 1 check above.
                VkRayTracingPipelineCreateInfoKHR.Buffer create = VkRayTracingPipelineCreateInfoKHR.calloc(1, stack).sType$Default().pStages(stages).pGroups(groups).maxPipelineRayRecursionDepth(1).layout(result.pipelineLayout);
                LongBuffer out = stack.callocLong(1);
                // Passes no deferred operation and no pipeline cache (both 0L), and creates
                // exactly one pipeline.
                RayTracingManager.checked(KHRRayTracingPipeline.vkCreateRayTracingPipelinesKHR(manager.device(), 0L, 0L, create, null, out), RayTracingFailure.PIPELINE_CREATION_FAILED, "Create ray tracing pipeline");
                result.pipeline = out.get(0);
                // Must follow pipeline creation, because createSbt queries the group handles of
                // result.pipeline.
                result.createSbt(properties, stack);
                // The object is marked READY and added to manager.pipelines only here, so the list
                // never holds a half-built pipeline.
                result.state = RayTracingResourceState.READY;
                manager.pipelines.add(result);
                Initializer.LOGGER.info("[RT_PIPELINE_READY] owner={} recursion={} sbtSize={}", owner, 1, result.sbtLayout.totalSize());
                return result;
            } finally {
                if (raygenModule != 0) VK10.vkDestroyShaderModule(manager.device(), raygenModule, null);
                if (missModule != 0) VK10.vkDestroyShaderModule(manager.device(), missModule, null);
                if (hitModule != 0) VK10.vkDestroyShaderModule(manager.device(), hitModule, null);
            }
        } catch (RuntimeException cause) {
            // destroyNative frees whichever of the table, pipeline and layouts are non-zero. The
            // shader modules have already been freed by the inner finally block.
            result.destroyNative();
            throw RayTracingManager.failure(RayTracingFailure.PIPELINE_CREATION_FAILED, "Create fixed ray tracing pipeline", cause);
        }
    }

    /**
     * Copies the SPIR-V bytes into an off-heap buffer for pCode and frees it once the call
     * returns, whether or not it succeeded. A failed call is reported as INVALID_SHADER.
     */
    private static long createShaderModule(RayTracingManager manager, byte[] bytes, MemoryStack stack) {
        ByteBuffer code = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
        try {
            VkShaderModuleCreateInfo create = VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(code);
            LongBuffer out = stack.callocLong(1);
            RayTracingManager.checked(VK10.vkCreateShaderModule(manager.device(), create, null, out), RayTracingFailure.INVALID_SHADER, "Create SPIR-V shader module");
            return out.get(0);
        } finally {
            MemoryUtil.memFree(code);
        }
    }

    private static void stage(VkPipelineShaderStageCreateInfo stage, int shaderStage, long module, String entryPoint, MemoryStack stack) {
        // The entry point name is encoded on the caller's memory stack, so it stays valid only
        // while that stack frame is open, which covers pipeline creation in create.
        stage.sType$Default().stage(shaderStage).module(module).pName(stack.UTF8(entryPoint));
    }

    /**
     * Binding 0 is one top-level acceleration structure and binding 1 is one storage image, both
     * visible to all three stages. createDescriptorSet writes exactly these two bindings, so the
     * two methods must stay in step.
     */
    private static void createFixedLayout(ManagedRayTracingPipelineImpl result, MemoryStack stack) {
        VkDescriptorSetLayoutBinding.Buffer bindings = VkDescriptorSetLayoutBinding.calloc(2, stack);
        int stages = KHRRayTracingPipeline.VK_SHADER_STAGE_RAYGEN_BIT_KHR | KHRRayTracingPipeline.VK_SHADER_STAGE_MISS_BIT_KHR | KHRRayTracingPipeline.VK_SHADER_STAGE_CLOSEST_HIT_BIT_KHR;
        bindings.get(0).binding(0).descriptorType(KHRAccelerationStructure.VK_DESCRIPTOR_TYPE_ACCELERATION_STRUCTURE_KHR).descriptorCount(1).stageFlags(stages);
        bindings.get(1).binding(1).descriptorType(VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE).descriptorCount(1).stageFlags(stages);
        VkDescriptorSetLayoutCreateInfo layoutInfo = VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default().pBindings(bindings);
        LongBuffer setLayout = stack.callocLong(1);
        RayTracingManager.checked(VK10.vkCreateDescriptorSetLayout(result.manager.device(), layoutInfo, null, setLayout), RayTracingFailure.PIPELINE_CREATION_FAILED, "Create fixed RT descriptor set layout");
        result.descriptorSetLayout = setLayout.get(0);
        VkPipelineLayoutCreateInfo pipelineLayoutInfo = VkPipelineLayoutCreateInfo.calloc(stack).sType$Default().pSetLayouts(stack.longs(result.descriptorSetLayout));
        LongBuffer pipelineLayout = stack.callocLong(1);
        try {
            RayTracingManager.checked(VK10.vkCreatePipelineLayout(result.manager.device(), pipelineLayoutInfo, null, pipelineLayout), RayTracingFailure.PIPELINE_CREATION_FAILED, "Create fixed RT pipeline layout");
            result.pipelineLayout = pipelineLayout.get(0);
        } catch (RuntimeException failure) {
            // If the pipeline layout fails, the set layout is destroyed and its field is reset to
            // 0, so the destroyNative call in create's catch block does not destroy it a second
            // time.
            VK10.vkDestroyDescriptorSetLayout(result.manager.device(), result.descriptorSetLayout, null);
            result.descriptorSetLayout = 0;
            throw failure;
        }
    }

    private void createSbt(RayTracingDeviceProperties properties, MemoryStack stack) {
        // Computes the offset, stride and size of each of the three regions from the device's
        // handle size and alignments. Each stride is then checked against the device's maximum
        // stride.
        sbtLayout = ShaderBindingTableLayout.calculate(properties.handleSize, properties.handleAlignment, properties.baseAlignment);
        if (sbtLayout.raygen().stride() > properties.maxStride || sbtLayout.miss().stride() > properties.maxStride || sbtLayout.triangleHit().stride() > properties.maxStride) {
            throw RayTracingManager.failure(RayTracingFailure.PIPELINE_CREATION_FAILED, "Shader binding table stride exceeds the device limit");
        }
        // multiplyExact and toIntExact throw ArithmeticException on overflow. That is a
        // RuntimeException, so create catches it and wraps it like any other failure.
        long handlesBytes = Math.multiplyExact(properties.handleSize, 3L);
        ByteBuffer handles = MemoryUtil.memAlloc(Math.toIntExact(handlesBytes));
        try {
            RayTracingManager.checked(KHRRayTracingPipeline.vkGetRayTracingShaderGroupHandlesKHR(manager.device(), pipeline, 0, 3, handles), RayTracingFailure.PIPELINE_CREATION_FAILED, "Get ray tracing shader group handles");
            // Over-allocate so the table start can be aligned to the device base alignment
            long allocationSize = Math.addExact(sbtLayout.totalSize(), properties.baseAlignment - 1L);
            sbt = new RayTracingManager.Storage(allocationSize, KHRRayTracingPipeline.VK_BUFFER_USAGE_SHADER_BINDING_TABLE_BIT_KHR | VK12.VK_BUFFER_USAGE_SHADER_DEVICE_ADDRESS_BIT, true, RayTracingFailure.PIPELINE_CREATION_FAILED);
            long raw = manager.address(sbt, stack);
            sbtBaseAddress = RayTracingDeviceProperties.align(raw, properties.baseAlignment);
            long delta = sbtBaseAddress - raw;
            // Rechecks the alignment result: the offset from the raw start must not be negative,
            // the base must be a multiple of baseAlignment, and the whole table must fit in the
            // bytes that remain after that offset.
            if (delta < 0L || (sbtBaseAddress % properties.baseAlignment) != 0L || sbtLayout.totalSize() > sbt.getBufferSize() - delta) {
                throw RayTracingManager.failure(RayTracingFailure.PIPELINE_CREATION_FAILED, "Shader binding table base alignment or backing range is invalid");
            }
            // Region checks measure against the bytes left after the aligned base, not the full
            // buffer size.
            long availableFromAlignedBase = sbt.getBufferSize() - delta;
            verifyRegion(sbtBaseAddress, availableFromAlignedBase, sbtLayout.raygen(), properties);
            verifyRegion(sbtBaseAddress, availableFromAlignedBase, sbtLayout.miss(), properties);
            verifyRegion(sbtBaseAddress, availableFromAlignedBase, sbtLayout.triangleHit(), properties);
            // The host pointer matches the buffer's raw start, so adding the alignment offset and
            // then the region offset gives the host view of each region's device address.
            copyHandle(handles, 0, sbt.getDataPtr() + delta + sbtLayout.raygen().offset(), properties.handleSize);
            copyHandle(handles, properties.handleSize, sbt.getDataPtr() + delta + sbtLayout.miss().offset(), properties.handleSize);
            copyHandle(handles, properties.handleSize * 2, sbt.getDataPtr() + delta + sbtLayout.triangleHit().offset(), properties.handleSize);
            // Writes are flushed first and then read back byte by byte, so a mismatch between the
            // table and the pipeline's handles fails creation.
            sbt.flushHostWrites();
            verifyHandle(sbt.getDataPtr() + delta + sbtLayout.raygen().offset(), handles, 0, properties.handleSize);
            verifyHandle(sbt.getDataPtr() + delta + sbtLayout.miss().offset(), handles, properties.handleSize, properties.handleSize);
            verifyHandle(sbt.getDataPtr() + delta + sbtLayout.triangleHit().offset(), handles, properties.handleSize * 2, properties.handleSize);
        } finally {
            MemoryUtil.memFree(handles);
        }
    }

    private static void verifyRegion(long base, long backingSize, ShaderBindingTableLayout.Region region, RayTracingDeviceProperties properties) {
        // Each region must have a non-negative offset that is a multiple of baseAlignment, a
        // positive stride that is a multiple of handleAlignment and within maxStride, and a
        // positive size no larger than its stride. The last test is written as offset >
        // backingSize - size to check the end bound without computing offset + size.
        if (region.offset() < 0L || region.stride() <= 0L || region.size() <= 0L || base % properties.baseAlignment != 0L || region.offset() % properties.baseAlignment != 0L || region.stride() % properties.handleAlignment != 0L || region.stride() > properties.maxStride || region.size() > region.stride() || region.offset() > backingSize - region.size()) {
            throw RayTracingManager.failure(RayTracingFailure.PIPELINE_CREATION_FAILED, "Shader binding table region is outside its backing buffer");
        }
    }

    private static void verifyHandle(long destination, ByteBuffer handles, int sourceOffset, int size) {
        // Compares handleSize bytes one by one and throws on the first byte that differs.
        for (int i = 0; i < size; i++) {
            if (MemoryUtil.memGetByte(destination + i) != handles.get(sourceOffset + i)) {
                throw RayTracingManager.failure(RayTracingFailure.PIPELINE_CREATION_FAILED, "Shader binding table handle bytes do not match the pipeline handles");
            }
        }
    }

    private static void copyHandle(ByteBuffer handles, int sourceOffset, long destination, int size) {
        MemoryUtil.memCopy(MemoryUtil.memAddress(handles) + sourceOffset, destination, size);
    }

    /**
     * These return 0 (and sbtLayout keeps its last value) once destroyNative has run.
     */
    long pipeline() { return pipeline; }
    long pipelineLayout() { return pipelineLayout; }
    long descriptorSetLayout() { return descriptorSetLayout; }
    long sbtBaseAddress() { return sbtBaseAddress; }
    ShaderBindingTableLayout.Layout sbtLayout() { return sbtLayout; }
    /**
     * Creates a dedicated pool for each set, sized for one set holding one acceleration structure
     * and one storage image. The returned pool handle owns the set, and destroyDescriptorSet frees
     * both by destroying the pool.
     */
    DescriptorSet createDescriptorSet(ManagedAccelerationStructureImpl topLevel, ManagedGpuImageImpl output) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorPoolSize.Buffer poolSizes = VkDescriptorPoolSize.calloc(2, stack);
            poolSizes.get(0).type(KHRAccelerationStructure.VK_DESCRIPTOR_TYPE_ACCELERATION_STRUCTURE_KHR).descriptorCount(1);
            poolSizes.get(1).type(VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE).descriptorCount(1);
            VkDescriptorPoolCreateInfo poolInfo = VkDescriptorPoolCreateInfo.calloc(stack).sType$Default().maxSets(1).pPoolSizes(poolSizes);
            LongBuffer pool = stack.callocLong(1);
            RayTracingManager.checked(VK10.vkCreateDescriptorPool(manager.device(), poolInfo, null, pool), RayTracingFailure.TRACE_FAILED, "Create RT descriptor pool");
            // Allocation uses this pipeline's descriptorSetLayout, so it must be called while the
            // pipeline is not yet destroyed.
            VkDescriptorSetAllocateInfo alloc = VkDescriptorSetAllocateInfo.calloc(stack).sType$Default().descriptorPool(pool.get(0)).pSetLayouts(stack.longs(descriptorSetLayout));
            LongBuffer setBuffer = stack.callocLong(1);
            try {
                RayTracingManager.checked(VK10.vkAllocateDescriptorSets(manager.device(), alloc, setBuffer), RayTracingFailure.TRACE_FAILED, "Allocate RT descriptor set");
                VkWriteDescriptorSetAccelerationStructureKHR asInfo = VkWriteDescriptorSetAccelerationStructureKHR.calloc(stack).sType$Default().pAccelerationStructures(stack.longs(topLevel.handle()));
                // The acceleration structure is passed through the pNext chain rather than a
                // buffer or image info. Its descriptorCount of 1 matches the single handle in
                // asInfo.
                VkWriteDescriptorSet asWrite = VkWriteDescriptorSet.calloc(stack).sType$Default().dstSet(setBuffer.get(0)).dstBinding(0).descriptorCount(1).descriptorType(KHRAccelerationStructure.VK_DESCRIPTOR_TYPE_ACCELERATION_STRUCTURE_KHR).pNext(asInfo.address());
                VkDescriptorImageInfo.Buffer imageInfo = VkDescriptorImageInfo.calloc(1, stack);
                // Storage image descriptors are written with the GENERAL layout, so the image must
                // be in that layout when the trace runs.
                imageInfo.get(0).imageView(output.vulkanImage().getImageView()).imageLayout(VK10.VK_IMAGE_LAYOUT_GENERAL);
                VkWriteDescriptorSet imageWrite = VkWriteDescriptorSet.calloc(stack).sType$Default().dstSet(setBuffer.get(0)).dstBinding(1).descriptorCount(1).descriptorType(VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE).pImageInfo(imageInfo);
                VK10.vkUpdateDescriptorSets(manager.device(), VkWriteDescriptorSet.create(asWrite.address(), 1), null);
                VK10.vkUpdateDescriptorSets(manager.device(), VkWriteDescriptorSet.create(imageWrite.address(), 1), null);
                return new DescriptorSet(pool.get(0), setBuffer.get(0));
            } catch (RuntimeException failure) {
                // If allocation or the writes fail after the pool exists, the pool is destroyed
                // before rethrowing. A failure to create the pool leaves nothing to clean up.
                VK10.vkDestroyDescriptorPool(manager.device(), pool.get(0), null);
                throw failure;
            }
        }
    }

    /**
     * Accepts null or a set whose pool is 0 and does nothing in that case.
     */
    void destroyDescriptorSet(DescriptorSet set) { if (set != null && set.pool != 0L) VK10.vkDestroyDescriptorPool(manager.device(), set.pool, null); }

    record DescriptorSet(long pool, long set) {}

    @Override public RayTracingResourceState state() { return state; }
    @Override public Optional<String> failureDiagnostic() { return diagnostic.isEmpty() ? Optional.empty() : Optional.of(diagnostic); }
    /**
     * Must run on the render thread. A second call while CLOSING or after CLOSED returns at once.
     * Dependents are disabled before retirement is queued, and the native objects are freed only
     * inside the retirement callback.
     */
    @Override public void close() {
        RayTracingManager.requireRenderThread();
        if (state == RayTracingResourceState.CLOSED || state == RayTracingResourceState.CLOSING) return;
        state = RayTracingResourceState.CLOSING;
        manager.disableDependents(this);
        if (!retirementScheduled) {
            retirementScheduled = true;
            manager.retire(() -> {
                destroyNative();
                state = RayTracingResourceState.CLOSED;
                manager.pipelines.remove(this);
            });
        }
    }

    /**
     * Frees the table, pipeline, pipeline layout and set layout in that order, resetting each
     * handle to 0 so that a repeated call does nothing. It is shared by failed creation and
     * retirement.
     */
    private void destroyNative() {
        if (sbt != null) { sbt.destroy(); sbt = null; }
        if (pipeline != 0L) { VK10.vkDestroyPipeline(manager.device(), pipeline, null); pipeline = 0L; }
        if (pipelineLayout != 0L) { VK10.vkDestroyPipelineLayout(manager.device(), pipelineLayout, null); pipelineLayout = 0L; }
        if (descriptorSetLayout != 0L) { VK10.vkDestroyDescriptorSetLayout(manager.device(), descriptorSetLayout, null); descriptorSetLayout = 0L; }
        sbtBaseAddress = 0L;
    }
}
