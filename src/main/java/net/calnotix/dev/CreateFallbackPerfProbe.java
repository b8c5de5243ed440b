/*
 * Measures per-frame CPU time and draw counts for Create block entity rendering over a warm-up
 * window followed by a sampled window, then writes one JSON report. beginFrame and endFrame
 * bracket each frame and fill a preallocated array of WARMUP + SAMPLES frames in order. Inside a
 * frame, begin and end bracket one renderer call on a per-thread scope stack, and vertex charges
 * the innermost open scope. The dynamic draw, raw upload and push hooks add straight to the
 * current frame. When the last slot ends, writeResult sums only the sampled frames and sets a
 * latch that turns every hook off.
 */
package net.calnotix.dev;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calnotix.Initializer;

/** Dev probe separating Create fallback and renderer CPU costs by frame. */
public final class CreateFallbackPerfProbe {
    /**
     * Both system properties must be true; the value is fixed when the class loads, so setting the
     * properties later has no effect.
     */
    private static final boolean ACTIVE = Boolean.getBoolean("calnotix.devMode")
            && Boolean.getBoolean("calnotix.devCreatePerfProbe");
    /**
     * With the defaults of 240 warm-up and 720 sampled frames, the frame array holds 960 slots.
     */
    private static final int WARMUP = Integer.getInteger("calnotix.createPerf.warmup", 240);
    private static final int SAMPLES = Integer.getInteger("calnotix.createPerf.frames", 720);
    private static final String OUTPUT = System.getProperty("calnotix.createPerf.output", "run/validation-artifacts/phase8-create");

    /**
     * The declaration order sets the order of categoryNames and of the per-category keys in the
     * summary.
     */
    public enum Category { SHAFT, COGWHEEL, WATER_WHEEL_SMALL, WATER_WHEEL_LARGE, PRESS, MIXER, BELT, OTHER_KINETIC, OTHER_CREATE }

    private static final class Scope {
        /**
         * start is taken when the scope is built, which is when begin pushes it.
         */
        private final Category category; private final String rendererClass; private final long start = System.nanoTime();
        private int vertices; private long bytes;
        private Scope(Category category, String rendererClass) { this.category = category; this.rendererClass = rendererClass; }
    }
    private static final class CategoryFrame { private long calls, cpuNs, vertices, bytes; }
    private static final class Frame {
        private final int index; private long renderNs, immediateDraws, immediateBytes, dynamicDraws, dynamicVertices, dynamicRawBytes, dynamicCpuNs, dynamicPreparationNs, dynamicPackingNs, dynamicPushNs, dynamicRawUploadNs, dynamicDrawNs;
        private long pushPayloadWrites, pushPayloadBufferAllocations, pushConstantCommands;
        /**
         * Counts draws per geometry identity; the summary reports only how many distinct
         * identities were seen.
         */
        private final Map<Integer, Long> dynamicGeometryIdentities = new LinkedHashMap<>();
        private final EnumMap<Category, CategoryFrame> categories = new EnumMap<>(Category.class); private final Map<String, Long> rendererCalls = new LinkedHashMap<>();
        private Frame(int index) { this.index = index; }
    }
    /**
     * Per-thread stack, so a renderer nested inside another is timed in its own scope and its
     * vertices go to it, not to the outer call.
     */
    private static final ThreadLocal<ArrayDeque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * frames is allocated on the first beginFrame; written latches after the report so every later
     * hook returns at once.
     */
    private static Frame[] frames; private static Frame current; private static long frameStart; private static int frameIndex; private static boolean written;
    /**
     * Together these form a one-shot handshake: arm sets the flag, beginDynamicRawUpload consumes
     * it and stores a start time, endDynamicRawUpload adds the elapsed time only if a start
     * exists.
     */
    private static final ThreadLocal<Boolean> RAW_UPLOAD_ARMED = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Long> RAW_UPLOAD_START = new ThreadLocal<>();
    private CreateFallbackPerfProbe() {}
    public static boolean active() { return ACTIVE; }
    public static void beginFrame() {
        if (!ACTIVE || written) return;
        if (frames == null) { frames = new Frame[WARMUP + SAMPLES]; for (int i = 0; i < frames.length; i++) frames[i] = new Frame(i); Initializer.LOGGER.info("CREATE_FALLBACK_PERF_ARM warmup={} frames={} output={}", WARMUP, SAMPLES, OUTPUT); }
        // Once every slot has been handed out, current is cleared so the recording hooks stop
        // adding.
        if (frameIndex >= frames.length) { current = null; return; }
        // Calls reset on the other probe when the first sampled frame starts, which is frame 240
        // with the defaults.
        if (frameIndex == WARMUP) CreateOptimizationPerfProbe.reset();
        current = frames[frameIndex++]; frameStart = System.nanoTime();
    }
    /**
     * The report is written as soon as the last slot ends, for example after slot 959 with the
     * defaults.
     */
    public static void endFrame() { if (!ACTIVE || current == null || written) return; current.renderNs = System.nanoTime() - frameStart; current = null; if (frameIndex == frames.length) writeResult(); }
    public static void begin(BlockEntity blockEntity, BlockEntityRenderer<?> renderer) {
        if (!ACTIVE || current == null || blockEntity == null || renderer == null || blockEntity.getLevel() == null) return;
        String rendererClass = renderer.getClass().getName(); String entityClass = blockEntity.getClass().getName(); String blockId = String.valueOf(blockEntity.getBlockState().getBlock());
        // Calls that match none of the three Create tests push no scope and are not recorded.
        if (!rendererClass.startsWith("com.simibubi.create.") && !entityClass.startsWith("com.simibubi.create.") && !blockId.contains("create")) return;
        SCOPES.get().push(new Scope(classify(rendererClass, entityClass, blockId), rendererClass));
    }
    public static void end() {
        // An end with no open scope on this thread is ignored.
        if (!ACTIVE) return; ArrayDeque<Scope> scopes = SCOPES.get(); if (scopes.isEmpty()) return; Scope scope = scopes.pop();
        // If the frame has already ended, the scope is still popped but its numbers are dropped.
        CategoryFrame category = current == null ? null : current.categories.computeIfAbsent(scope.category, ignored -> new CategoryFrame());
        // cpuNs is elapsed time from begin to end, so an outer scope's time includes any scopes
        // nested inside it.
        if (category == null) return; category.calls++; category.cpuNs += System.nanoTime() - scope.start; category.vertices += scope.vertices; category.bytes += scope.bytes; current.rendererCalls.merge(scope.rendererClass, 1L, Long::sum);
    }
    /**
     * Negative byte counts are clamped to zero; the vertex still counts.
     */
    public static void vertex(int vertexBytes) { if (ACTIVE && current != null && !SCOPES.get().isEmpty()) { Scope scope = SCOPES.get().peek(); scope.vertices++; scope.bytes += Math.max(0, vertexBytes); } }
    public static void immediateDraw(long bytes) { if (ACTIVE && current != null) { current.immediateDraws++; current.immediateBytes += Math.max(0L, bytes); } }
    public static void dynamicDraw(int vertices, long rawBytes, long cpuNs, long preparationNs, long packingNs, long pushNs, long drawNs, int geometryIdentity) {
        if (!ACTIVE || current == null) return;
        // Every duration and size is clamped at zero before it is added.
        current.dynamicDraws++; current.dynamicVertices += Math.max(0, vertices); current.dynamicRawBytes += Math.max(0L, rawBytes); current.dynamicCpuNs += Math.max(0L, cpuNs); current.dynamicPreparationNs += Math.max(0L, preparationNs);
        current.dynamicPackingNs += Math.max(0L, packingNs); current.dynamicPushNs += Math.max(0L, pushNs); current.dynamicDrawNs += Math.max(0L, drawNs); current.dynamicGeometryIdentities.merge(geometryIdentity, 1L, Long::sum);
    }
    public static void armDynamicRawUpload() { if (ACTIVE && current != null) RAW_UPLOAD_ARMED.set(true); }
    /**
     * Returns true only once per arm, and only while a frame is recording.
     */
    public static boolean beginDynamicRawUpload() { if (!ACTIVE || current == null || !RAW_UPLOAD_ARMED.get()) return false; RAW_UPLOAD_ARMED.set(false); RAW_UPLOAD_START.set(System.nanoTime()); return true; }
    /**
     * Removing the start makes a second end call a no-op.
     */
    public static void endDynamicRawUpload() { Long start = RAW_UPLOAD_START.get(); if (start == null) return; RAW_UPLOAD_START.remove(); dynamicRawUploadNanos(System.nanoTime() - start); }
    private static void dynamicRawUploadNanos(long nanos) { if (ACTIVE && current != null) current.dynamicRawUploadNs += Math.max(0L, nanos); }
    public static void pushPayloadBufferAllocation() { if (ACTIVE && current != null) current.pushPayloadBufferAllocations++; }
    public static void pushPayloadWrite() { if (ACTIVE && current != null) current.pushPayloadWrites++; }
    public static void pushConstantCommand() { if (ACTIVE && current != null) current.pushConstantCommands++; }

    private static Category classify(String rendererClass, String entityClass, String blockId) {
        // Matches on the lowercase join of all three strings, and the first test that hits wins.
        String text = (rendererClass + " " + entityClass + " " + blockId).toLowerCase(Locale.ROOT);
        // Text containing "water_wheel" and "large" gives WATER_WHEEL_LARGE; without "large" it
        // gives WATER_WHEEL_SMALL.
        if (text.contains("waterwheel") || text.contains("water_wheel")) return text.contains("large") ? Category.WATER_WHEEL_LARGE : Category.WATER_WHEEL_SMALL;
        // Order matters: text that contains both "shaft" and "cogwheel" is classed SHAFT.
        if (text.contains("shaft")) return Category.SHAFT; if (text.contains("cogwheel")) return Category.COGWHEEL; if (text.contains("press")) return Category.PRESS; if (text.contains("mixer")) return Category.MIXER; if (text.contains("belt")) return Category.BELT; if (text.contains("kinetic")) return Category.OTHER_KINETIC; return Category.OTHER_CREATE;
    }

    private static void writeResult() {
        // written is set before the write, so the hooks stay off and no retry happens even if the
        // write fails.
        written = true; Map<String, Object> result = new LinkedHashMap<>(); result.put("warmupFrames", WARMUP); result.put("sampleFrames", SAMPLES); result.put("categoryNames", Category.values());
        // The frames list includes warm-up frames, while the summaries leave them out.
        result.put("frames", Arrays.asList(frames)); result.put("rendererClasses", rendererClassSummary()); result.put("summary", summarize()); result.put("optimization", CreateOptimizationPerfProbe.snapshot());
        try {
            // The directory is created if needed, and any earlier report of the same name is
            // replaced.
            Path directory = Path.of(OUTPUT); Files.createDirectories(directory); Files.writeString(directory.resolve("create_fallback_perf.json"), new GsonBuilder().setPrettyPrinting().create().toJson(result));
            Initializer.LOGGER.info("CREATE_FALLBACK_PERF_COMPLETE frames={} path={}", SAMPLES, directory.resolve("create_fallback_perf.json"));
            // With calnotix.createPerf.exit set, the client is stopped and the JVM exits after a
            // successful write.
            if (Boolean.getBoolean("calnotix.createPerf.exit")) { Minecraft.getInstance().stop(); System.exit(0); }
        } catch (IOException exception) { Initializer.LOGGER.error("CREATE_FALLBACK_PERF_WRITE_FAIL path={}", OUTPUT, exception); }
    }

    private static Map<String, Object> summarize() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Category category : Category.values()) {
            List<Long> values = new ArrayList<>(); long calls = 0, vertices = 0, bytes = 0;
            // Only sampled frames in which the category appeared add a value, so frames with no
            // calls do not lower the mean or percentile.
            for (int i = WARMUP; i < frames.length; i++) { CategoryFrame frame = frames[i].categories.get(category); if (frame != null) { values.add(frame.cpuNs); calls += frame.calls; vertices += frame.vertices; bytes += frame.bytes; } }
            values.sort(Long::compareTo); Map<String, Object> summary = new LinkedHashMap<>(); summary.put("calls", calls); summary.put("vertices", vertices); summary.put("bytes", bytes); summary.put("meanNsPerFrame", mean(values)); summary.put("p95NsPerFrame", percentile(values, 0.95)); result.put(category.name(), summary);
        }
        // These totals feed the GPU_CONTRACT entry and, like the category figures, cover only
        // sampled frames.
        long draws = 0, vertices = 0, rawBytes = 0, cpu = 0, preparation = 0, packing = 0, push = 0, rawUpload = 0, drawCalls = 0; long pushWrites = 0, pushAllocations = 0, pushConstants = 0; Map<Integer, Long> identities = new LinkedHashMap<>();
        for (int i = WARMUP; i < frames.length; i++) { Frame frame = frames[i]; draws += frame.dynamicDraws; vertices += frame.dynamicVertices; rawBytes += frame.dynamicRawBytes; cpu += frame.dynamicCpuNs; preparation += frame.dynamicPreparationNs; packing += frame.dynamicPackingNs; push += frame.dynamicPushNs; rawUpload += frame.dynamicRawUploadNs; drawCalls += frame.dynamicDrawNs; pushWrites += frame.pushPayloadWrites; pushAllocations += frame.pushPayloadBufferAllocations; pushConstants += frame.pushConstantCommands; frame.dynamicGeometryIdentities.forEach((key, value) -> identities.merge(key, value, Long::sum)); }
        Map<String, Object> contract = new LinkedHashMap<>(); contract.put("draws", draws); contract.put("vertices", vertices); contract.put("rawBytes", rawBytes); contract.put("cpuNs", cpu); contract.put("preparationNs", preparation); contract.put("packingNs", packing); contract.put("pushNs", push); contract.put("rawUploadNs", rawUpload); contract.put("drawNs", drawCalls); contract.put("pushPayloadWrites", pushWrites); contract.put("pushPayloadBufferAllocations", pushAllocations); contract.put("pushConstantCommands", pushConstants); contract.put("geometryIdentityCount", identities.size()); result.put("GPU_CONTRACT", contract);
        return result;
    }

    private static Map<String, Long> rendererClassSummary() { Map<String, Long> result = new LinkedHashMap<>(); for (int i = WARMUP; i < frames.length; i++) for (Map.Entry<String, Long> entry : frames[i].rendererCalls.entrySet()) result.merge(entry.getKey(), entry.getValue(), Long::sum); return result; }
    /**
     * Integer division truncates, so values 3 and 4 give a mean of 3.
     */
    private static long mean(List<Long> values) { if (values.isEmpty()) return 0; long sum = 0; for (long value : values) sum += value; return sum / values.size(); }
    /**
     * Nearest rank on the sorted list: for 720 values, ceil(684) - 1 = 683; for 10 values,
     * ceil(9.5) - 1 = 9, the largest; an empty list gives 0.
     */
    private static long percentile(List<Long> values, double percentile) { if (values.isEmpty()) return 0; int index = Math.min(values.size() - 1, Math.max(0, (int) Math.ceil(values.size() * percentile) - 1)); return values.get(index); }
}
