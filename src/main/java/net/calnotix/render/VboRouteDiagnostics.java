/*
 * Gathers per-frame draw statistics for dev builds and writes them as VBO_ROUTE_SUMMARY log lines.
 * Each record call reads the renderer's frame serial, and when it has changed, first flushes the
 * previous frame's counts and then adds to an entry keyed by the call's strings and route. flush
 * logs every entry in insertion order and clears the map, or logs one no_routes line for a frame
 * that recorded nothing. The two methods share the static serial, flag and map.
 */
package net.calnotix.render;

import java.util.LinkedHashMap;
import java.util.Map;

import net.calnotix.Initializer;
import net.calnotix.vulkan.Renderer;

public final class VboRouteDiagnostics {
    /**
     * Both properties must be true, and the value is fixed when the class loads.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("calnotix.devMode")
                    && Boolean.parseBoolean(System.getProperty("calnotix.devVboRoutes", "false"));

    /**
     * -1 means no frame has been seen yet, so flush does nothing before the first record.
     */
    private static long frameSerial = -1L;
    /**
     * Keeps no_routes from being logged more than once per frame.
     */
    private static boolean emittedNoRoutes;
    private static final Map<Key, Counts> COUNTS = new LinkedHashMap<>();

    public enum Route {
        EXACT_NATIVE,
        EXPANDED_NATIVE,
        COMPATIBLE_NATIVE,
        STOCK_FALLBACK,
        SKIPPED
    }

    private VboRouteDiagnostics() {}

    public static void record(
            String category,
            String program,
            String sourceFormat,
            String requestedPipeline,
            String requestedFormat,
            Route route,
            int vertexCount,
            int indexCount) {
        if (!ENABLED) {
            return;
        }

        long currentFrameSerial = Renderer.getInstance().getFrameSerial();
        // For example, if frame 7 has entries and a call arrives at serial 8, frame 7 is logged
        // before serial 8's counting begins.
        if (frameSerial != currentFrameSerial) {
            flush();
            frameSerial = currentFrameSerial;
            emittedNoRoutes = false;
        }

        Key key = new Key(
                currentFrameSerial,
                safe(category),
                safe(sourceFormat),
                safe(requestedPipeline),
                safe(requestedFormat),
                safe(program),
                route);
        // Calls with the same seven values in one frame merge into a single entry.
        Counts counts = COUNTS.computeIfAbsent(key, ignored -> new Counts());
        counts.drawCount++;
        // Negative counts are clamped to zero, so they never lower the totals.
        counts.vertexCount += Math.max(0, vertexCount);
        counts.indexCount += Math.max(0, indexCount);
    }

    public static void flush() {
        if (!ENABLED || frameSerial < 0L) {
            return;
        }

        if (COUNTS.isEmpty()) {
            if (!emittedNoRoutes) {
                Initializer.LOGGER.info("VBO_ROUTE_SUMMARY frame={} status=no_routes", frameSerial);
                emittedNoRoutes = true;
            }
            return;
        }

        for (Map.Entry<Key, Counts> entry : COUNTS.entrySet()) {
            Key key = entry.getKey();
            Counts counts = entry.getValue();
            Initializer.LOGGER.info(
                    "VBO_ROUTE_SUMMARY frame={} category={} sourceFormat={} requestedPipeline={} requestedFormat={} program={} route={} drawCount={} vertexCount={} indexCount={}",
                    key.frameSerial,
                    key.category,
                    key.sourceFormat,
                    key.requestedPipeline,
                    key.requestedFormat,
                    key.program,
                    key.route,
                    counts.drawCount,
                    counts.vertexCount,
                    counts.indexCount);
        }

        COUNTS.clear();
        // A second flush in the same frame then stays silent instead of reporting no_routes.
        emittedNoRoutes = true;
    }

    private static String safe(String value) {
        return value == null || value.isBlank() ? "<none>" : value;
    }

    private record Key(
            long frameSerial,
            String category,
            String sourceFormat,
            String requestedPipeline,
            String requestedFormat,
            String program,
            Route route) {
    }

    private static final class Counts {
        private int drawCount;
        private long vertexCount;
        private long indexCount;
    }
}
