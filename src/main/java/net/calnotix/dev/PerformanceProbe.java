/*
 * Collects per-frame benchmark data for one named scene at a time. After arm, each cpuBegin takes
 * the next preallocated Frame, CPU scopes and counters accumulate into it, and GPU timestamps go
 * into that frame-in-flight slot's range of one Vulkan query pool, which retire later reads back.
 * Frames before WARMUP only warm up, and the next SAMPLES frames form the sample window. complete
 * waits six frames past that window, then writes a JSON report and an optional JFR recording. All
 * state is static, and most entry points return early unless active() holds, which limits
 * recording to the thread that initialized the class.
 */
package net.calnotix.dev;

import com.google.gson.GsonBuilder;
import com.sun.management.ThreadMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jdk.jfr.Event;
import jdk.jfr.Name;
import jdk.jfr.Recording;
import jdk.jfr.StackTrace;

import net.minecraft.client.Minecraft;
import net.calnotix.Initializer;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.queue.Queue;
import net.calnotix.vulkan.shader.Pipeline;
import net.calnotix.vulkan.texture.VulkanImage;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkQueryPoolCreateInfo;
import org.lwjgl.vulkan.VkQueueFamilyProperties;

public final class PerformanceProbe {
    /**
     * Both system properties must be true; otherwise arm and beginRecording return at once,
     * complete reports true, and no frame is ever opened.
     */
    public static final boolean ENABLED = Boolean.getBoolean("calnotix.devMode")
            && Boolean.getBoolean("calnotix.performance");

    /**
     * Each ordinal indexes the per-section arrays of Frame and ProgramCost; the report includes
     * Cpu.values() so indices can be mapped back to names.
     */
    public enum Cpu {
        PROGRAM,
        PIPELINE,
        DESCRIPTORS,
        DESCRIPTOR_CHECK,
        UNIFORMS,
        TEXTURES,
        SAMPLERS,
        TARGETS,
        FLIPS,
        ORCHESTRATION,
        TRANSITIONS,
        ENTITY_SETUP,
        TERRAIN_SETUP,
        COPY_SETUP,
        MATRICES,
        MATERIALS,
        UNIFORM_EVALUATION,
        DESCRIPTOR_PREPARE,
        DESCRIPTOR_UPDATE,
        DESCRIPTOR_BIND,
        CUSTOM_EVALUATION,
        SKY_COLOR,
        BIOME,
        UNIFORM_COPY,
        COMMAND_PIPELINE,
        COMMAND_PUSH,
        COMMAND_VIEWPORT,
        COMMAND_SCISSOR,
        COMMAND_DRAW,
        COMMAND_BARRIER,
        DIMENSION_STATE,
        ENTITY_ROUTE,
        ENTITY_MATRIX,
        ENTITY_OVERLAY,
        ENTITY_MATERIAL,
        DESCRIPTOR_WRITES_ALLOC,
        DESCRIPTOR_BUFFER_INFO,
        DESCRIPTOR_IMAGE_INFO,
        ENTITY_PROGRAM,
        ENTITY_PIPELINE,
        ENTITY_DRAW,
        POST_DEBUG_METADATA
    }

    /**
     * Each ordinal indexes Frame.counts and ProgramCost.counts; the report includes Count.values()
     * to name them.
     */
    public enum Count {
        DRAWS,
        PIPELINE_BINDS,
        DESCRIPTOR_BINDS,
        DESCRIPTOR_WRITES,
        UNIFORM_UPLOADS,
        UNIFORM_BYTES,
        PUSH_CONSTANTS,
        BARRIERS,
        TRANSITION_REQUESTS,
        COPIES,
        BLITS,
        TARGET_SWITCHES,
        PASS_BEGIN,
        PASS_END,
        SAMPLER_CREATE,
        IMAGE_VIEW_CREATE,
        FULLSCREEN_DRAWS,
        FLUSHES,
        PIPELINE_CREATE,
        RENDERPASS_CREATE,
        FRAMEBUFFER_CREATE,
        DESCRIPTOR_BATCHES,
        UNIFORM_UPLOADS_SKIPPED,
        UNIFORM_BYTES_SKIPPED,
        SKY_QUERIES,
        POST_METADATA_BUILDS
    }

    /**
     * Indices 0 to WARMUP-1 are warmup and WARMUP to WARMUP+SAMPLES-1 are sampled; with the
     * defaults, sampled indices run from 240 to 959.
     */
    private static final int WARMUP = Integer.getInteger("calnotix.performance.warmup", 240);
    private static final int SAMPLES = Integer.getInteger("calnotix.performance.frames", 720);
    /**
     * Queries reserved per slot: queries 0 and 1 bracket the whole frame and each gpuStart takes
     * the next pair, so the 128 pairs match the 128 entries of Frame.labels and gpuMs.
     */
    private static final int QUERIES = 256;
    private static final ThreadMXBean THREADS = (ThreadMXBean) ManagementFactory.getThreadMXBean();
    /**
     * Captured at class initialization; active() accepts only calls from this thread, and
     * allocated bytes are read for this thread id.
     */
    private static final long THREAD = Thread.currentThread().getId();

    /**
     * Null between frames or when not armed; every method that dereferences it first checks
     * active(), except settled, which relies on its callers.
     */
    private static Frame current;
    private static Frame[] frames;
    /**
     * Maps each frame-in-flight slot to the frame whose queries it currently holds, until retire
     * clears it.
     */
    private static Frame[] slots;
    private static int serial;
    private static int timestampValidBits;
    private static long queryPool;
    /**
     * Zero right after arm, so the first frame records an interval of zero.
     */
    private static long previousStart;
    private static double timestampPeriodNs;
    private static String armedScene = "";
    private static final List<Object> timeline = new ArrayList<>();
    private static final List<Object> passInfo = new ArrayList<>();
    /**
     * Label of the innermost open GPU section, attached to timeline entries and descriptor census
     * observations.
     */
    private static String stage = "world";
    /**
     * Stores, per starting query index, the stage that was open when gpuStart ran, so gpuStop can
     * restore it and nested sections unwind in order.
     */
    private static final String[] previousStages = new String[QUERIES];
    private static boolean armed;
    private static boolean written;

    /**
     * True only during the last warmup frame, index 239 with the defaults, so the timeline
     * captures exactly one frame just before sampling begins.
     */
    public static boolean tracing() {
        return DETAIL && active() && current.index == WARMUP - 1;
    }

    /**
     * Records the image's layout before the change alongside the requested one, tagged with the
     * current GPU stage.
     */
    public static void transition(VulkanImage image, int next) {
        if (tracing()) {
            timeline.add(List.of(stage, "layout", image.getId(), String.valueOf(image.name), image.getCurrentLayout(), next));
        }
    }

    public static void copy(VulkanImage src, VulkanImage dst) {
        if (tracing()) {
            timeline.add(List.of(stage, "copy", src.getId(), String.valueOf(src.name), dst.getId(), String.valueOf(dst.name)));
        }
    }

    /**
     * Open CPU scope stack: for each depth it holds the section ordinal, the nanoseconds already
     * spent in closed child scopes, and the binding program active at start. Nesting must stay
     * below 128 levels.
     */
    private static final int[] cpuStack = new int[128];
    private static final long[] cpuChildren = new long[128];
    private static int cpuDepth;
    private static final String[] cpuPrograms = new String[128];
    private static String bindingProgram;
    /**
     * Filled only during sampled frames and kept in first-seen order. Entries are created only by
     * enterBindingProgram; stop and count look names up without creating them.
     */
    private static final Map<String, ProgramCost> programCosts = new LinkedHashMap<>();

    public static final class ProgramCost {
        public long[] exclusiveNs = new long[Cpu.values().length];
        public long[] calls = new long[Cpu.values().length];
        public long[] counts = new long[Count.values().length];
    }

    /**
     * Returns a real start time only when the name contains "entity"; otherwise it returns 0,
     * which stop ignores.
     */
    public static long entityStart(String name, Cpu scope) {
        return DETAIL && active() && name != null && name.contains("entity") ? start(scope) : 0L;
    }

    /**
     * Checks only ENABLED and DETAIL, not active(), so it picks the same scope whether or not a
     * frame is open.
     */
    public static Cpu programScope(String name) {
        return ENABLED && DETAIL && name != null && name.contains("entity") ? Cpu.ENTITY_PROGRAM : Cpu.PROGRAM;
    }

    /**
     * Falls back to COMMAND_DRAW when probing is off or the bound pipeline has no name containing
     * "entity".
     */
    public static Cpu drawScope() {
        if (!DETAIL || !active()) return Cpu.COMMAND_DRAW;
        Pipeline pipeline = Renderer.getInstance().getBoundPipeline();
        return pipeline != null && pipeline.name != null && pipeline.name.contains("entity")
                ? Cpu.ENTITY_DRAW : Cpu.COMMAND_DRAW;
    }

    /**
     * Unlike entityStart, the name must not be null whenever probing is active.
     */
    public static long entityMatrixStart(String name) {
        return DETAIL && active() && name.contains("entity") ? start(Cpu.ENTITY_MATRIX) : 0L;
    }

    /**
     * Charges later scopes and counts to name and returns the previous program, so pairing each
     * call with leaveBindingProgram(returned value) makes programs nest like a stack.
     */
    public static String enterBindingProgram(String name) {
        if (!DETAIL || !active()) return null;
        String previous = bindingProgram;
        bindingProgram = name;
        programCosts.computeIfAbsent(name, ignored -> new ProgramCost());
        return previous;
    }

    public static void leaveBindingProgram(String previous) {
        if (DETAIL && active()) bindingProgram = previous;
    }

    public static boolean settledSample() {
        return DETAIL && active() && settled();
    }

    /**
     * Whether the current frame is in the sample window; only then do scopes and counts also feed
     * programCosts.
     */
    private static boolean settled() {
        return current.index >= WARMUP && current.index < WARMUP + SAMPLES;
    }

    /**
     * Ids are dense and assigned in first-seen order; they index Frame.uniformRequests and
     * uniformEvaluations. arm does not clear this map, so ids stay the same across scenes.
     */
    private static final Map<String, Integer> uniformIds = new LinkedHashMap<>();
    private static final int MAX_UNIFORM_NAMES = 256;

    /**
     * The 257th distinct name gets id 256 and throws, because ids must fit the 256-entry per-frame
     * arrays.
     */
    public static void uniform(String name, boolean evaluated) {
        if (!DETAIL || !active()) return;
        int id = uniformIds.computeIfAbsent(name, key -> uniformIds.size());
        if (id >= MAX_UNIFORM_NAMES) throw new IllegalStateException("Uniform probe capacity");
        current.uniformRequests[id]++;
        if (evaluated) current.uniformEvaluations[id]++;
    }

    /**
     * Counts every selection, then counts the handle as new only if a linear scan of this frame's
     * earlier handles misses it; a 1025th distinct handle in one frame throws.
     */
    public static void descriptorState(long set) {
        if (!DETAIL || !active()) return;
        current.descriptorSelections++;
        for (int i = 0; i < current.uniqueDescriptorStates; i++) {
            if (current.descriptorStates[i] == set) return;
        }
        if (current.uniqueDescriptorStates == current.descriptorStates.length) {
            throw new IllegalStateException("Descriptor probe capacity");
        }
        current.descriptorStates[current.uniqueDescriptorStates++] = set;
    }

    /**
     * Depends on DescriptorCensus.ENABLED rather than DETAIL, and passes the offset into the
     * sample window (0 at index WARMUP); a true result counts one more semantic state.
     */
    public static void descriptorCensus(Pipeline pipeline) {
        if (!DescriptorCensus.ENABLED || !active() || current.index < WARMUP || current.index >= WARMUP + SAMPLES) return;
        if (DescriptorCensus.observe(pipeline, Renderer.getCurrentFrame(), current.index - WARMUP, stage)) {
            current.descriptorSemanticStates++;
        }
    }

    /**
     * JFR event covering one sampled frame's CPU work, begun in cpuBegin and committed in cpuEnd,
     * so profiler samples line up with frame indices.
     */
    @Name("calnotix.RenderInterval")
    @StackTrace(false)
    public static final class RenderInterval extends Event {
        public int frameIndex;
    }

    /**
     * Defaults to true. Scopes, counters, labelled GPU sections and uniform and descriptor
     * tracking require it; frame totals and the full-frame GPU pair do not.
     */
    public static final boolean DETAIL =
            Boolean.parseBoolean(System.getProperty("calnotix.performance.detail", "true"));

    /**
     * A previous recording is closed without being dumped. A new one starts only if
     * calnotix.performance.jfr is set, sampling execution every 10 ms and allocations at up to
     * 1000 per second. complete dumps and closes it.
     */
    public static void beginRecording(String scene) {
        if (!ENABLED) {
            return;
        }
        if (recording != null) {
            recording.close();
            recording = null;
        }
        if (!Boolean.getBoolean("calnotix.performance.jfr")) {
            return;
        }
        recording = new Recording();
        recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10));
        recording.enable("jdk.ObjectAllocationSample").withStackTrace().with("throttle", "1000/s");
        recording.enable("jdk.GarbageCollection");
        recording.enable("jdk.GCPhasePause");
        recording.enable("calnotix.RenderInterval");
        recording.start();
    }

    private static long gcCount;
    private static long gcTime;
    private static Recording recording;
    private PerformanceProbe() {
    }

    /**
     * Unlike active(), ignores the calling thread and whether a frame is open.
     */
    public static boolean measuring() {
        return ENABLED && armed && !written;
    }

    public static boolean active() {
        return ENABLED && armed && current != null && !written
                && Thread.currentThread().getId() == THREAD;
    }

    /**
     * Pushes a scope and returns its start time. Each start must be closed by a stop with the same
     * section, innermost first.
     */
    public static long start(Cpu section) {
        if (!DETAIL || !active()) return 0;
        cpuPrograms[cpuDepth] = bindingProgram;
        cpuStack[cpuDepth] = section.ordinal();
        cpuChildren[cpuDepth++] = 0;
        return System.nanoTime();
    }

    /**
     * Pops the innermost scope and adds its elapsed time as inclusive time, and elapsed minus
     * child time as exclusive time. Example: a 10 ms scope containing a 4 ms child gets 10 ms
     * inclusive and 6 ms exclusive.
     */
    public static void stop(Cpu section, long start) {
        if (start == 0L) return;
        long elapsed = System.nanoTime() - start;
        int depth = --cpuDepth;
        // Catches start/stop pairs that close out of order or miss a stop.
        if (cpuStack[depth] != section.ordinal()) throw new IllegalStateException("Unbalanced performance scope");
        current.cpuNs[section.ordinal()] += elapsed;
        current.cpuExclusiveNs[section.ordinal()] += elapsed - cpuChildren[depth];
        current.cpuCalls[section.ordinal()]++;
        // Time is charged to the program active when the scope started, which may differ from the
        // one active now.
        if (settled() && cpuPrograms[depth] != null) {
            ProgramCost cost = programCosts.get(cpuPrograms[depth]);
            cost.exclusiveNs[section.ordinal()] += elapsed - cpuChildren[depth];
            cost.calls[section.ordinal()]++;
        }
        // Adds the whole inclusive time to the parent's child total, so the parent's exclusive
        // time leaves this scope out.
        if (depth > 0) cpuChildren[depth - 1] += elapsed;
    }

    public static void count(Count metric) {
        count(metric, 1);
    }

    /**
     * Adds to the frame counter always, and to the current program's counter only during sampled
     * frames.
     */
    public static void count(Count metric, long value) {
        if (DETAIL && active()) {
            current.counts[metric.ordinal()] += value;
            if (settled() && bindingProgram != null) {
                programCosts.get(bindingProgram).counts[metric.ordinal()] += value;
            }
        }
    }

    /**
     * One frame's record, serialized by Gson, which skips transient fields.
     */
    public static final class Frame {
        public int index;
        /**
         * Next free query index in the slot's range. Queries 0 and 1 belong to gpuBegin and
         * gpuEnd, so labelled sections start at 2, and retire reads this many results.
         */
        public int used = 2;
        public long start;
        /**
         * Nanoseconds from the previous frame's cpuBegin to this frame's cpuBegin.
         */
        public long intervalNs;
        public long cpuWallNs;
        public long threadCpuNs;
        public long allocatedBytes;
        private long cpuStart;
        private long allocStart;
        private transient RenderInterval event;
        public boolean gpuComplete;
        /**
         * Set when the frame's GPU work passed through gpuBegin more than once on the same slot.
         */
        public boolean segmented;
        public long[] cpuNs = new long[Cpu.values().length];
        public long[] cpuCalls = new long[Cpu.values().length];
        public long[] counts = new long[Count.values().length];
        public long[] cpuExclusiveNs = new long[Cpu.values().length];
        public long[] uniformRequests = new long[MAX_UNIFORM_NAMES];
        public long[] uniformEvaluations = new long[MAX_UNIFORM_NAMES];
        private transient long[] descriptorStates = new long[1024];
        public int descriptorSelections;
        public int uniqueDescriptorStates;
        public int descriptorSemanticStates;
        /**
         * labels[i] names gpuMs[i], which is measured from queries 2i and 2i+1; entry 0 is the
         * full frame.
         */
        public String[] labels = new String[128];
        public double[] gpuMs = new double[128];
    }

    /**
     * Re-arming the scene that is already armed does nothing, even after its report is written, so
     * a scene runs once until another scene is armed.
     */
    public static void arm(String step) {
        if (!ENABLED || armedScene.equals(step)) return;
        PerformanceScene.settle();
        timeline.clear();
        passInfo.clear();
        stage = "world";
        DescriptorCensus.clear();
        Phase4Commands.clear();
        Phase4Uniforms.clear();
        programCosts.clear();
        bindingProgram = null;
        armedScene = step;
        serial = 0;
        previousStart = 0;
        written = false;
        current = null;
        // Twelve spare frames cover the six extra frames complete waits for; cpuBegin stops
        // opening frames once serial reaches this length.
        frames = new Frame[WARMUP + SAMPLES + 12];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Frame();
            frames[i].index = i;
            frames[i].labels[0] = "full_frame";
        }
        // The pool is created on the first arm and kept until destroy.
        if (queryPool == 0L) initialize();
        // Drops slot ownership left from an earlier run, so gpuEnd and retire ignore frames from
        // that run.
        Arrays.fill(slots, null);
        gcCount = gc(false);
        gcTime = gc(true);
        armed = true;
        Initializer.LOGGER.info("PERFORMANCE_ARM scene={} warmup={} frames={} device={} periodNs={}", armedScene, WARMUP, SAMPLES,
                DeviceManager.deviceProperties.deviceNameString(), timestampPeriodNs);
    }

    /**
     * Sums over all collectors either the collection count or the accumulated collection time,
     * which the management API reports in milliseconds.
     */
    private static long gc(boolean time) {
        long n = 0;
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            n += time ? b.getCollectionTime() : b.getCollectionCount();
        }
        return n;
    }

    /**
     * Creates one timestamp pool with QUERIES entries per slot, so slot s owns queries s*QUERIES
     * up to s*QUERIES+QUERIES-1; with 3 slots that is 768 queries.
     */
    private static void initialize() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The first call only fills in the family count, and the second fills the properties
            // array sized from it.
            IntBuffer count = stack.ints(0);
            VK10.vkGetPhysicalDeviceQueueFamilyProperties(DeviceManager.physicalDevice, count, null);
            VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.calloc(count.get(0), stack);
            VK10.vkGetPhysicalDeviceQueueFamilyProperties(DeviceManager.physicalDevice, count, families);
            timestampValidBits = families.get(Queue.findQueueFamilies(DeviceManager.physicalDevice).graphicsFamily).timestampValidBits();
            // Zero valid bits means the graphics family cannot write timestamps.
            if (timestampValidBits == 0) throw new IllegalStateException("GPU timestamps unavailable");
            timestampPeriodNs = DeviceManager.deviceProperties.limits().timestampPeriod();
            slots = new Frame[Renderer.getFramesNum()];
            VkQueryPoolCreateInfo info = VkQueryPoolCreateInfo.calloc(stack).sType$Default()
                    .queryType(VK10.VK_QUERY_TYPE_TIMESTAMP).queryCount(slots.length * QUERIES);
            LongBuffer out = stack.mallocLong(1);
            if (VK10.vkCreateQueryPool(DeviceManager.vkDevice, info, null, out) != VK10.VK_SUCCESS) {
                throw new IllegalStateException("Query pool creation failed");
            }
            queryPool = out.get(0);
        }
    }

    /**
     * When the probe is not armed, the report is written, or no preallocated frames remain, it
     * clears current so every active() check fails.
     */
    public static void cpuBegin() {
        if (!ENABLED || !armed || written || serial >= frames.length) {
            current = null;
            return;
        }
        Phase4Commands.resetFrame();
        current = frames[serial++];
        current.start = System.nanoTime();
        // For example, a start at 1,016,000,000 ns after a previous start at 1,000,000,000 ns
        // gives an interval of 16 ms.
        current.intervalNs = previousStart == 0 ? 0 : current.start - previousStart;
        previousStart = current.start;
        if (recording != null && current.index >= WARMUP && current.index < WARMUP + SAMPLES) {
            current.event = new RenderInterval();
            current.event.frameIndex = current.index;
            current.event.begin();
        }
        // Sampled here and subtracted in cpuEnd, giving this thread's CPU time and allocations
        // between the two calls.
        current.cpuStart = THREADS.getCurrentThreadCpuTime();
        current.allocStart = THREADS.getThreadAllocatedBytes(THREAD);
    }

    public static void cpuEnd() {
        if (!active()) return;
        current.cpuWallNs = System.nanoTime() - current.start;
        current.threadCpuNs = THREADS.getCurrentThreadCpuTime() - current.cpuStart;
        current.allocatedBytes = THREADS.getThreadAllocatedBytes(THREAD) - current.allocStart;
        if (current.event != null) {
            current.event.end();
            current.event.commit();
        }
    }

    /**
     * The first call for a frame claims the slot, resets its query range and writes the start
     * timestamp. A later call for the same frame on the same slot keeps the earlier timestamps,
     * marks the frame segmented and counts a flush.
     */
    public static void gpuBegin(VkCommandBuffer cb, int slot) {
        if (!active()) return;
        if (slots[slot] == current) {
            current.segmented = true;
            count(Count.FLUSHES);
            return;
        }
        slots[slot] = current;
        // The reset must be recorded before any timestamp write into this range.
        VK10.vkCmdResetQueryPool(cb, queryPool, slot * QUERIES, QUERIES);
        VK10.vkCmdWriteTimestamp(cb, VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, queryPool, slot * QUERIES);
    }

    /**
     * Writes the end timestamp into query 1 only if the slot still belongs to the current frame.
     */
    public static void gpuEnd(VkCommandBuffer cb, int slot) {
        if (!active() || slots[slot] != current) return;
        VK10.vkCmdWriteTimestamp(cb, VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, queryPool, slot * QUERIES + 1);
    }

    /**
     * Returns the first query of a new labelled pair for gpuStop, or -1 when detail is off, the
     * range is full, or the current slot belongs to another frame. Example: the first section gets
     * q=2, label index 1, and queries 2 and 3.
     */
    public static int gpuStart(String label) {
        if (!DETAIL || !active() || current.used + 2 > QUERIES
                || slots[Renderer.getCurrentFrame()] != current) return -1;
        int q = current.used;
        current.used += 2;
        current.labels[q / 2] = label;
        previousStages[q] = stage;
        stage = label;
        VK10.vkCmdWriteTimestamp(Renderer.getCommandBuffer(), VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                queryPool, Renderer.getCurrentFrame() * QUERIES + q);
        return q;
    }

    /**
     * Must use the same slot and command buffer as the matching gpuStart; a -1 from gpuStart is
     * ignored.
     */
    public static void gpuStop(int q) {
        if (q < 0 || !active()) return;
        stage = previousStages[q];
        VK10.vkCmdWriteTimestamp(Renderer.getCommandBuffer(), VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT,
                queryPool, Renderer.getCurrentFrame() * QUERIES + q + 1);
    }

    /**
     * Call only after the slot's submitted work has finished: without the wait flag, a timestamp
     * that is not ready makes the query call fail and throw.
     */
    public static void retire(int slot) {
        if (!ENABLED || queryPool == 0L || slots[slot] == null) return;
        Frame f = slots[slot];
        slots[slot] = null;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Each query yields its timestamp followed by an availability word.
            LongBuffer data = stack.callocLong(f.used * 2);
            // The 16-byte stride holds two 64-bit words per query, so query i's timestamp is
            // data[2i] and its availability word is data[2i+1].
            int status = VK10.vkGetQueryPoolResults(DeviceManager.vkDevice, queryPool, slot * QUERIES, f.used, data, 16,
                    VK10.VK_QUERY_RESULT_64_BIT | VK10.VK_QUERY_RESULT_WITH_AVAILABILITY_BIT);
            if (status != VK10.VK_SUCCESS) throw new IllegalStateException("Retired timestamp unavailable: " + status);
            // The pair starting at q reads its start from data[2q] and its end from data[2q+2], so
            // q=2 uses data[4] and data[6].
            for (int q = 0; q < f.used; q += 2) {
                if (data.get(q * 2 + 1) == 0 || data.get(q * 2 + 3) == 0) throw new IllegalStateException("Missing timestamp");
                long ticks = data.get(q * 2 + 2) - data.get(q * 2);
                // Only the low `timestampValidBits` bits of a timestamp are valid, so masking the difference
                // keeps it right across a counter wrap. For example, with 36 bits an end of 5
                // after a start of 2^36-3 gives 8 ticks.
                if (timestampValidBits < 64) ticks &= (1L << timestampValidBits) - 1L;
                // Multiplying ticks by the tick length in ns and dividing by 1e6 gives
                // milliseconds; 2,000,000 ticks at 0.5 ns each is 1.0 ms.
                f.gpuMs[q / 2] = ticks * timestampPeriodNs / 1_000_000.0;
            }
            f.gpuComplete = true;
        }
    }

    /**
     * Polled each frame: it returns false until the run has gone far enough, writes the report
     * once, and returns true from then on.
     */
    public static boolean complete() {
        if (!ENABLED) return true;
        if (written) return true;
        // Requires six frames started past the sample window (966 with the defaults), giving the
        // sampled frames' slots time to be retired.
        if (!armed || serial < WARMUP + SAMPLES + 6) return false;
        if (written) return true;
        // A sampled frame that was never retired aborts the run instead of producing a partial
        // report.
        for (int i = WARMUP; i < WARMUP + SAMPLES; i++) {
            if (!frames[i].gpuComplete) throw new IllegalStateException("Incomplete benchmark GPU sample " + i);
        }
        Minecraft mc = Minecraft.getInstance();
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("uniformNames", uniformIds);
        if (Phase4Uniforms.ENABLED) result.put("uniformCensus", Phase4Uniforms.snapshot());
        if (Phase4Chunks.ENABLED) {
            result.put("chunkScopes", Phase4Chunks.Scope.values());
            result.put("chunkDetail", Phase4Chunks.snapshot());
        }
        result.put("bindingProgramCosts", programCosts);
        if (Phase4Commands.ENABLED) result.put("commandCensus", Phase4Commands.snapshot());
        if (DescriptorCensus.ENABLED) result.put("descriptorCensus", DescriptorCensus.snapshot());
        result.put("name", armedScene);
        result.put("gpu", DeviceManager.deviceProperties.deviceNameString());
        result.put("warmupFrames", WARMUP);
        result.put("resolution", List.of(mc.getWindow().getWidth(), mc.getWindow().getHeight()));
        result.put("renderDistance", mc.options.renderDistance().get());
        result.put("simulationDistance", mc.options.simulationDistance().get());
        result.put("fov", mc.options.fov().get());
        result.put("frameLimit", mc.options.framerateLimit().get());
        result.put("shader", false);
        result.put("pack", "");
        result.put("dimension", mc.level.dimension().location().toString());
        result.put("camera", mc.gameRenderer.getMainCamera().getPosition().toString());
        result.put("entities", mc.level.getEntityCount());
        result.put("worldTime", mc.level.getDayTime());
        result.put("rain", mc.level.getRainLevel(1));
        result.put("timeline", timeline);
        result.put("fullscreenPasses", passInfo);
        result.put("detailed", DETAIL);
        result.put("chunkBuilds", PerformanceChunks.snapshot());
        result.put("cpuSections", Cpu.values());
        result.put("metrics", Count.values());
        result.put("gcEvents", gc(false) - gcCount);
        result.put("gcPauseMs", gc(true) - gcTime);
        // Only the sample window is written; warmup and trailing frames are left out.
        result.put("frames", Arrays.copyOfRange(frames, WARMUP, WARMUP + SAMPLES));
        try {
            Path dir = Path.of(System.getProperty("calnotix.devPerformanceDir", "run/calnotix/performance"));
            Files.createDirectories(dir);
            if (recording != null) {
                recording.stop();
                // Dumps to a temporary file in the same directory before publishing under the
                // scene name; the finally block deletes any leftover temporary file and closes the
                // recording either way.
                Path temporary = Files.createTempFile(dir, ".pending-", ".jfr");
                try {
                    recording.dump(temporary);
                    EvidenceFiles.publish(temporary, dir.resolve(armedScene + ".jfr"));
                } finally {
                    Files.deleteIfExists(temporary);
                    recording.close();
                    recording = null;
                }
            }
            EvidenceFiles.writeString(dir.resolve(armedScene + "_performance.json"), new GsonBuilder().create().toJson(result));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Disarming here stops all recording; arming a different scene starts the next run.
        written = true;
        armed = false;
        current = null;
        Initializer.LOGGER.info("PERFORMANCE_COMPLETE scene={} frames={}", armedScene, SAMPLES);
        return true;
    }

    /**
     * A later arm recreates the pool and slot table because it checks queryPool, and retire
     * returns early while queryPool is 0.
     */
    public static void destroy() {
        if (queryPool != 0L) VK10.vkDestroyQueryPool(DeviceManager.vkDevice, queryPool, null);
        queryPool = 0L;
        slots = null;
    }
}
