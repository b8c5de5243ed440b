/*
 * Records each distinct descriptor state per pipeline and frame slot. observe flattens a
 * pipeline's uniform, storage and image bindings into a long array and keys an entry by pipeline
 * id, frame slot and those values. It then counts selections and collects the frames and stages in
 * which that state was seen. All state is static and unsynchronized, and clear resets both maps.
 * observe does not check ENABLED, so callers must gate on it themselves.
 */
package net.calnotix.dev;

import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.calnotix.vulkan.shader.Pipeline;
import net.calnotix.vulkan.shader.descriptor.ImageDescriptor;
import net.calnotix.vulkan.shader.descriptor.StorageBufferDescriptor;
import net.calnotix.vulkan.shader.descriptor.UBO;
import net.calnotix.vulkan.texture.VulkanImage;

/** Accumulates actual descriptor layout and field-value selections when dev/performance diagnostics are explicitly requested. */
public final class DescriptorCensus {
    /**
     * Read once at class load: both system properties must be "true", or the census stays off for
     * the life of the JVM.
     */
    public static final boolean ENABLED = Boolean.getBoolean("calnotix.devMode")
            && Boolean.getBoolean("calnotix.performance.descriptorCensus");

    /**
     * Identity keys give two equal-but-distinct pipelines separate ids. Ids are handed out from 0
     * in the order each pipeline is first seen.
     */
    private static final Map<Pipeline, Integer> pipelineIds = new IdentityHashMap<>();
    private static final Map<String, Entry> entries = new LinkedHashMap<>();

    public static final class Entry {
        public String program; public int pipelineId, frameSlot;
        public int uniformBindings, storageBindings, imageBindings;
        public int selections; public Set<Integer> frames = new TreeSet<>();
        public Set<String> stages = new TreeSet<>(); public long[] values;
    }

    public static void clear() { entries.clear(); pipelineIds.clear(); }
    /**
     * Returns a live view, so later observe or clear calls change what the caller sees.
     */
    public static Collection<Entry> snapshot() { return entries.values(); }

    public static boolean observe(Pipeline pipeline, int frameSlot, int frame, String stage) {
        List<UBO> ubos = pipeline.getBuffers(); List<StorageBufferDescriptor> storage = pipeline.getStorageBuffers(); List<ImageDescriptor> images = pipeline.getImageDescriptors();
        // Each UBO and storage buffer takes 4 slots and each image takes 6; for example, 2 UBOs, 1
        // storage buffer and 3 images need 8 + 4 + 18 = 30 longs.
        long[] v = new long[ubos.size() * 4 + storage.size() * 4 + images.size() * 6]; int i = 0;
        for (UBO u : ubos) { v[i++] = u.getBinding(); v[i++] = u.getType(); v[i++] = u.getBufferSlice().getBuffer().getId(); v[i++] = u.getSize(); }
        for (StorageBufferDescriptor s : storage) { v[i++] = s.getBinding(); v[i++] = s.getType(); v[i++] = s.getBuffer().getId(); v[i++] = s.getBuffer().getBufferSize(); }
        for (ImageDescriptor d : images) { VulkanImage img = d.getImage(); v[i++] = img.getId(); v[i++] = d.getBinding(); v[i++] = d.getType(); v[i++] = d.getImageView(img); v[i++] = d.useSampler ? d.getSampler(img) : 0; v[i++] = d.getLayout(); }
        // Using the current size as the new id gives ids 0, 1, 2 and so on; after clear, numbering
        // restarts at 0.
        int pid = pipelineIds.computeIfAbsent(pipeline, p -> pipelineIds.size());
        // The values are part of the key, so rebinding a different buffer, view or sampler on the
        // same pipeline and slot creates a new entry.
        String key = pid + ":" + frameSlot + ":" + Arrays.toString(v);
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(); entry.program = pipeline.name; entry.pipelineId = pid; entry.frameSlot = frameSlot; entry.values = v;
            entry.uniformBindings = ubos.size(); entry.storageBindings = storage.size(); entry.imageBindings = images.size(); entries.put(key, entry);
        }
        // Returns true only the first time this frame is added to the entry.
        entry.selections++; entry.stages.add(stage); return entry.frames.add(frame);
    }
}
