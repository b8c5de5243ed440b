/*
 * Finds the display pixels on world geometry that stand out by color in one frame's PNG dumps,
 * then traces one of them and a neutral control pixel back through the earlier render stages. main
 * loads the dumps and runs addCandidates once per PixelScore classifier. selectSeparated keeps the
 * top 12 spaced candidates, and the best of these becomes the broken pixel. findControl picks a
 * nearby neutral pixel, and printLifetime samples both pixels in every stage dump found. Display
 * coordinates are mapped into each stage image through targetPoint. Colors are read either as
 * byte/255 (linearAt) or inverse-tonemapped (rawAt), and every threshold below applies to the
 * inverse-tonemapped values.
 */
package net.calnotix.dev;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.calnotix.vulkan.util.DebugPixelCoordinate;

public final class DisplayOutlierAnalyzer {
    /**
     * These file stems give the row order of the lifetime table. A stem containing "display" is
     * sampled with top-left orientation and all others with bottom-left. stageName and
     * logicalTarget split each stem at "colortex".
     */
    private static final String[] STAGES = {
            "after_solid_colortex0_read",
            "after_cutout_mipped_colortex0_read",
            "after_cutout_colortex0_read",
            "after_water_colortex0_read",
            "after_water_colortex3_write",
            "deferred1_colortex0",
            "deferred1_colortex5",
            "composite_colortex7",
            "composite1_colortex0",
            "composite3_colortex0",
            "composite4_colortex3",
            "composite5_colortex3",
            "composite6_colortex3",
            "composite7_colortex3",
            "before_final_colortex3",
            "before_hud_display"
    };

    private DisplayOutlierAnalyzer() {
    }

    public static void main(String[] args) throws IOException {
        // With no argument, the default path is resolved against the working directory.
        Path dumpDir = args.length == 0
                ? Path.of("run", "run", "b10_leaf_lifetime", "frame-103")
                : Path.of(args[0]);
        if (!Files.isDirectory(dumpDir)) {
            throw new IOException("Dump directory does not exist: " + dumpDir.toAbsolutePath());
        }

        // Only the display dump is required. Without a depth dump, depthValue returns 0.5
        // everywhere, so every pixel counts as world geometry and all depth differences are zero.
        Image display = loadRequired(dumpDir.resolve("before_hud_display.png"));
        Image depth = loadOptional(dumpDir.resolve("after_water_depthtex0.png"));
        Image metadata = loadOptional(dumpDir.resolve("before_hud_colortex6.png"));
        // The fallback is still sampled with the stage label "before_hud_colortex6". Only the
        // "display" substring affects orientation, so both files are read bottom-left.
        if (metadata == null) {
            metadata = loadOptional(dumpDir.resolve("after_cutout_mipped_colortex6_read.png"));
        }

        List<Candidate> candidates = new ArrayList<>();
        // Each classifier adds at most its 30 best pixels, so the list holds up to 120 entries.
        // The same pixel can appear under several classifications.
        addCandidates(candidates, display, depth, metadata, "bright", PixelScore::bright);
        addCandidates(candidates, display, depth, metadata, "green", PixelScore::green);
        addCandidates(candidates, display, depth, metadata, "yellow", PixelScore::yellow);
        addCandidates(candidates, display, depth, metadata, "sat+bright", PixelScore::saturatedBright);
        // Candidates closer than 12 px to an already kept, higher-scoring one are dropped, and at
        // most 12 survive.
        List<Candidate> selected = selectSeparated(candidates, 12, 12);

        printCandidateTable(selected);
        printMaterialGroups(selected);
        printBrightRegions(display, depth);

        if (selected.isEmpty()) {
            System.out.println();
            System.out.println("No world-geometry display outliers found.");
            return;
        }

        // The selected list is sorted by descending score, so this is the highest scorer across
        // all classifiers. Their scores are compared directly even though each uses a different
        // formula.
        Candidate broken = selected.get(0);
        Candidate control = findControl(display, depth, metadata, broken);

        System.out.println();
        System.out.printf(Locale.ROOT,
                "BROKEN_PIXEL: (%d,%d) display=%s depth=%.5f materialMask=%d branch=%s layer=%s%n",
                broken.x, broken.y, rgb(broken.display), broken.depth,
                broken.materialMask,
                branchName(broken.materialMask),
                sourceLayer(dumpDir, broken.x, broken.y));

        if (control != null) {
            System.out.printf(Locale.ROOT,
                    "CONTROL_PIXEL: (%d,%d) display=%s depth=%.5f materialMask=%d branch=%s layer=%s%n",
                    control.x, control.y, rgb(control.display), control.depth,
                    control.materialMask,
                    branchName(control.materialMask),
                    sourceLayer(dumpDir, control.x, control.y));
        } else {
            System.out.println("CONTROL_PIXEL: none found with the current heuristic.");
        }

        printLifetime(dumpDir, broken, control);
    }

    private static void addCandidates(List<Candidate> out,
                                      Image display,
                                      Image depth,
                                      Image metadata,
                                      String classification,
                                      ScoreFunction scoreFunction) {
        List<Candidate> scored = new ArrayList<>();
        // An 8 px margin is skipped on the left, right and top, and 64 px at the bottom. The
        // margin also keeps the ±2 neighborhood reads of hasStableNeighborhood inside the display
        // image.
        for (int y = 8; y < display.height() - 64; y++) {
            for (int x = 8; x < display.width() - 8; x++) {
                float[] rgb = display.rawAt(x, y);
                float depthValue = depthValue(depth, "after_water_depthtex0", x, y);
                // The cheap depth and neighborhood filters run before scoring.
                if (!isWorldPixel(depthValue) || !hasStableNeighborhood(display, depth, x, y)) {
                    continue;
                }

                float score = scoreFunction.score(rgb);
                if (score <= 0.0f) {
                    continue;
                }

                // With no metadata image, materialMask returns -1 before the stage label is used,
                // so the empty label is never read.
                int materialMask = materialMask(metadata, metadata == null ? "" : "before_hud_colortex6", x, y);
                scored.add(new Candidate(x, y, rgb, depthValue, materialMask, classification, score));
            }
        }

        // Sorting is descending by score. The sublist copy keeps the top 30, or all of them when
        // fewer exist.
        scored.sort(Comparator.comparingDouble((Candidate c) -> c.score).reversed());
        out.addAll(scored.subList(0, Math.min(30, scored.size())));
    }

    /**
     * This is a greedy pick that sorts the caller's list in place by descending score. A candidate
     * is rejected when its squared distance to any kept one is strictly below minDistance². With
     * 12, a pixel at (110,105) next to a kept (100,100) gives 100+25=125<144 and is dropped, while
     * (112,100) gives exactly 144 and is kept. A duplicate pixel under another classification has
     * distance 0 and is always dropped.
     */
    private static List<Candidate> selectSeparated(List<Candidate> candidates, int minDistance, int limit) {
        candidates.sort(Comparator.comparingDouble((Candidate c) -> c.score).reversed());
        List<Candidate> selected = new ArrayList<>();
        int minDistanceSquared = minDistance * minDistance;
        for (Candidate candidate : candidates) {
            boolean near = false;
            for (Candidate existing : selected) {
                int dx = candidate.x - existing.x;
                int dy = candidate.y - existing.y;
                if (dx * dx + dy * dy < minDistanceSquared) {
                    near = true;
                    break;
                }
            }
            if (!near) {
                selected.add(candidate);
                if (selected.size() >= limit) {
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * The search covers a window of roughly ±120 px around the broken pixel, clipped to the scan
     * margins. It accepts only mid-luminance, low-saturation pixels. The lowest score wins: the
     * depth difference, plus 0.25 for a different mask, plus 0.0008 per pixel of Manhattan
     * distance. The distance term reaches at most 240·0.0008=0.192, so distance alone never
     * outweighs the mask penalty. Strict < keeps the first pixel in scan order on ties. The result
     * is null when no pixel passes.
     */
    private static Candidate findControl(Image display, Image depth, Image metadata, Candidate broken) {
        Candidate best = null;
        float bestScore = Float.POSITIVE_INFINITY;
        int radius = 120;

        for (int y = Math.max(8, broken.y - radius); y < Math.min(display.height() - 64, broken.y + radius); y++) {
            for (int x = Math.max(8, broken.x - radius); x < Math.min(display.width() - 8, broken.x + radius); x++) {
                float depthValue = depthValue(depth, "after_water_depthtex0", x, y);
                if (!isWorldPixel(depthValue) || !hasStableNeighborhood(display, depth, x, y)) {
                    continue;
                }

                float[] rgb = display.rawAt(x, y);
                float lum = luminance(rgb);
                float sat = saturation(rgb);
                if (lum < 0.035f || lum > 0.55f || sat > 0.35f) {
                    continue;
                }

                int materialMask = materialMask(metadata, metadata == null ? "" : "before_hud_colortex6", x, y);
                float materialPenalty = materialMask == broken.materialMask ? 0.0f : 0.25f;
                float score = Math.abs(depthValue - broken.depth)
                        + materialPenalty
                        + (Math.abs(x - broken.x) + Math.abs(y - broken.y)) * 0.0008f;
                if (score < bestScore) {
                    bestScore = score;
                    best = new Candidate(x, y, rgb, depthValue, materialMask, "control", score);
                }
            }
        }
        return best;
    }

    /**
     * The check covers the 5×5 window, centre included. Every pixel in it must be world geometry,
     * lie within 0.08 depth of the centre, and lie within Euclidean RGB distance 0.55 of the
     * centre color. A lone pixel that differs more than that from any neighbor is therefore
     * excluded.
     */
    private static boolean hasStableNeighborhood(Image display, Image depth, int x, int y) {
        float centerDepth = depthValue(depth, "after_water_depthtex0", x, y);
        float[] center = display.rawAt(x, y);
        for (int oy = -2; oy <= 2; oy++) {
            for (int ox = -2; ox <= 2; ox++) {
                float d = depthValue(depth, "after_water_depthtex0", x + ox, y + oy);
                if (!isWorldPixel(d) || Math.abs(d - centerDepth) > 0.08f) {
                    return false;
                }
                float[] rgb = display.rawAt(x + ox, y + oy);
                if (distance(rgb, center) > 0.55f) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts are taken per classification over the selected list only. Table rows are numbered
     * from 1 in selection order.
     */
    private static void printCandidateTable(List<Candidate> candidates) {
        Map<String, Long> counts = new LinkedHashMap<>();
        counts.put("bright", candidates.stream().filter(c -> c.classification.equals("bright")).count());
        counts.put("green", candidates.stream().filter(c -> c.classification.equals("green")).count());
        counts.put("yellow", candidates.stream().filter(c -> c.classification.equals("yellow")).count());
        counts.put("sat+bright", candidates.stream().filter(c -> c.classification.equals("sat+bright")).count());

        System.out.printf(Locale.ROOT, "number of bright candidates: %d%n", counts.get("bright"));
        System.out.printf(Locale.ROOT, "number of green candidates: %d%n", counts.get("green"));
        System.out.printf(Locale.ROOT, "number of yellow candidates: %d%n", counts.get("yellow"));
        System.out.printf(Locale.ROOT, "number of high saturation + high luminance candidates: %d%n", counts.get("sat+bright"));
        System.out.println();
        System.out.println("| Candidate | X | Y | Display RGB | Luminance | Classification | Depth | MaterialMask | Branch |");
        System.out.println("| --------- | -: | -: | ----------- | --------: | -------------- | ----: | -----------: | ------ |");
        int index = 1;
        for (Candidate candidate : candidates) {
            System.out.printf(Locale.ROOT,
                    "| %d | %d | %d | %s | %.5f | %s | %.5f | %d | %s |%n",
                    index++, candidate.x, candidate.y, rgb(candidate.display), luminance(candidate.display),
                    candidate.classification, candidate.depth, candidate.materialMask,
                    branchName(candidate.materialMask));
        }
    }

    /**
     * Candidates are grouped by mask and branch label and printed by descending count. Groups with
     * equal counts come out in HashMap order. The Layer column is always printed as "unknown".
     */
    private static void printMaterialGroups(List<Candidate> candidates) {
        Map<String, Integer> groups = new HashMap<>();
        for (Candidate candidate : candidates) {
            String key = candidate.materialMask + " / " + branchName(candidate.materialMask);
            groups.put(key, groups.getOrDefault(key, 0) + 1);
        }
        System.out.println();
        System.out.println("| Material/Mask | Layer | Broken candidate count |");
        System.out.println("| ------------- | ----- | ---------------------: |");
        groups.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(entry -> System.out.printf(Locale.ROOT,
                        "| %s | unknown | %d |%n",
                        entry.getKey(), entry.getValue()));
    }

    /**
     * The visited array is indexed y·width+x over the full display. Each unvisited qualifying
     * pixel seeds one flood fill. Regions under 16 px are skipped, and at most the 8 largest are
     * printed.
     */
    private static void printBrightRegions(Image display, Image depth) {
        boolean[] visited = new boolean[display.width() * display.height()];
        List<Region> regions = new ArrayList<>();

        for (int y = 8; y < display.height() - 64; y++) {
            for (int x = 8; x < display.width() - 8; x++) {
                int index = y * display.width() + x;
                if (visited[index] || !isBrightRegionPixel(display, depth, x, y)) {
                    // Non-qualifying pixels are marked too, so each scan position is examined
                    // once.
                    visited[index] = true;
                    continue;
                }
                regions.add(floodBrightRegion(display, depth, visited, x, y));
            }
        }

        regions.sort(Comparator.comparingInt((Region region) -> region.area).reversed());
        System.out.println();
        System.out.println("| Region | Area px | Bounds | Mean RGB | Peak RGB | World geometry? |");
        System.out.println("| ------ | ------: | ------ | -------- | -------- | --------------- |");
        int printed = 0;
        for (Region region : regions) {
            if (region.area < 16) {
                continue;
            }
            System.out.printf(Locale.ROOT,
                    "| %d | %d | %d,%d-%d,%d | %s | %s | YES |%n",
                    ++printed, region.area, region.minX, region.minY, region.maxX, region.maxY,
                    rgb(region.meanRgb()), rgb(region.peakRgb));
            if (printed >= 8) {
                break;
            }
        }
        if (printed == 0) {
            System.out.println("| none | 0 | - | - | - | NO |");
        }
    }

    /**
     * This is a breadth-first fill over 4-connected neighbors. A pixel is marked visited when
     * first examined, whether or not it qualifies, so no pixel is queued twice and the outer scan
     * later skips everything the fill touched.
     */
    private static Region floodBrightRegion(Image display,
                                            Image depth,
                                            boolean[] visited,
                                            int startX,
                                            int startY) {
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        Region region = new Region(startX, startY);
        queue.add(new int[]{startX, startY});
        // The seed is marked before the loop so its neighbors cannot queue it again.
        visited[startY * display.width() + startX] = true;

        while (!queue.isEmpty()) {
            int[] point = queue.removeFirst();
            int x = point[0];
            int y = point[1];
            region.add(x, y, display.rawAt(x, y));
            for (int oy = -1; oy <= 1; oy++) {
                for (int ox = -1; ox <= 1; ox++) {
                    // Keeping only |ox|+|oy|==1 leaves the four edge neighbors and drops the
                    // centre (sum 0) and the diagonals (sum 2).
                    if (Math.abs(ox) + Math.abs(oy) != 1) {
                        continue;
                    }
                    int nx = x + ox;
                    int ny = y + oy;
                    // These are the same margins as the outer scan, so a region never extends into
                    // the excluded border.
                    if (nx < 8 || ny < 8 || nx >= display.width() - 8 || ny >= display.height() - 64) {
                        continue;
                    }
                    int index = ny * display.width() + nx;
                    if (visited[index]) {
                        continue;
                    }
                    visited[index] = true;
                    if (isBrightRegionPixel(display, depth, nx, ny)) {
                        queue.addLast(new int[]{nx, ny});
                    }
                }
            }
        }
        return region;
    }

    /**
     * A pixel qualifies when it is world geometry, its luminance is above 0.60 and its strongest
     * channel is above 0.72.
     */
    private static boolean isBrightRegionPixel(Image display, Image depth, int x, int y) {
        float depthValue = depthValue(depth, "after_water_depthtex0", x, y);
        if (!isWorldPixel(depthValue)) {
            return false;
        }
        float[] rgb = display.rawAt(x, y);
        return luminance(rgb) > 0.60f && Math.max(rgb[0], Math.max(rgb[1], rgb[2])) > 0.72f;
    }

    /**
     * Each stage dump is loaded afresh, and missing ones are silently left out of the table. The
     * control column stays empty when there is no control pixel.
     */
    private static void printLifetime(Path dumpDir, Candidate broken, Candidate control) throws IOException {
        System.out.println();
        System.out.println("| Stage | Logical target | Format | BROKEN RGB | CONTROL RGB |");
        System.out.println("| ----- | -------------- | ------ | ---------- | ----------- |");
        for (String stage : STAGES) {
            Image image = loadOptional(dumpDir.resolve(stage + ".png"));
            if (image == null) {
                continue;
            }
            // Both pixels use their display coordinates, mapped into each stage image by
            // rawAtDisplay.
            String controlRgb = control == null ? "" : rgb(rawAtDisplay(image, stage, control.x, control.y));
            System.out.printf(Locale.ROOT,
                    "| %s | %s | png/inverse-tonemap | %s | %s |%n",
                    stageName(stage),
                    logicalTarget(stage),
                    rgb(rawAtDisplay(image, stage, broken.x, broken.y)),
                    controlRgb);
        }
        System.out.println();
        printRatios("BROKEN display", broken.display);
        if (control != null) {
            printRatios("CONTROL display", control.display);
        }
        System.out.println("Note: PNG stage samples are inverse-tonemapped dump approximations; rerun target dumps with sampleX/sampleY for exact raw values at selected pixels.");
    }

    /**
     * The label is that of the first dump in solid, cutout-mipped, cutout, water order whose color
     * at the pixel sums above 0.0001. Missing dumps count as zero. Each call reloads the files.
     */
    private static String sourceLayer(Path dumpDir, int x, int y) throws IOException {
        if (hasNonZero(loadOptional(dumpDir.resolve("after_solid_colortex0_read.png")), "after_solid_colortex0_read", x, y)) {
            return "SOLID";
        }
        if (hasNonZero(loadOptional(dumpDir.resolve("after_cutout_mipped_colortex0_read.png")), "after_cutout_mipped_colortex0_read", x, y)) {
            return "CUTOUT_MIPPED/or previous";
        }
        if (hasNonZero(loadOptional(dumpDir.resolve("after_cutout_colortex0_read.png")), "after_cutout_colortex0_read", x, y)) {
            return "CUTOUT/or previous";
        }
        if (hasNonZero(loadOptional(dumpDir.resolve("after_water_colortex0_read.png")), "after_water_colortex0_read", x, y)) {
            return "WATER/or previous";
        }
        return "unknown";
    }

    private static boolean hasNonZero(Image image, String stage, int x, int y) {
        if (image == null) {
            return false;
        }
        float[] rgb = rawAtDisplay(image, stage, x, y);
        return rgb[0] + rgb[1] + rgb[2] > 0.0001f;
    }

    /**
     * For example, "composite4_colortex3" gives "composite4". "before_hud_display" has no
     * "_colortex" and is returned unchanged.
     */
    private static String stageName(String fileStem) {
        int index = fileStem.indexOf("_colortex");
        return index >= 0 ? fileStem.substring(0, index) : fileStem;
    }

    /**
     * The result runs from "colortex" through the following letters and digits.
     * "after_water_colortex3_write" gives "colortex3", and a stem without "colortex" gives
     * "display".
     */
    private static String logicalTarget(String fileStem) {
        int index = fileStem.indexOf("colortex");
        if (index < 0) {
            return "display";
        }
        int end = index;
        while (end < fileStem.length() && Character.isLetterOrDigit(fileStem.charAt(end))) {
            end++;
        }
        return fileStem.substring(index, end);
    }

    /**
     * safeRatio clamps each denominator to 1e-6, so a zero channel gives a very large ratio
     * instead of infinity or NaN.
     */
    private static void printRatios(String label, float[] rgb) {
        float max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        float min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
        System.out.printf(Locale.ROOT,
                "%s: luminance=%.5f R/G=%.5f G/B=%.5f max/min=%.5f saturation=%.5f%n",
                label, luminance(rgb), safeRatio(rgb[0], rgb[1]), safeRatio(rgb[1], rgb[2]), safeRatio(max, min), saturation(rgb));
    }

    /**
     * The mask is the green channel byte, read without inverse tonemapping, so it stays in 0..255.
     * It is -1 when no metadata image exists.
     */
    private static int materialMask(Image metadata, String stage, int x, int y) {
        if (metadata == null) {
            return -1;
        }
        float[] rgb = linearAtDisplay(metadata, stage, x, y);
        return Math.max(0, Math.min(255, Math.round(rgb[1] * 255.0f)));
    }

    /**
     * The listed mask bytes get fixed labels. Any other value is printed as "mask-N".
     */
    private static String branchName(int materialMask) {
        return switch (materialMask) {
            case 240 -> "water-or-reflective";
            case 252 -> "emissive-or-special";
            case 253 -> "reduced-edge/leaves-mask";
            case -1 -> "unavailable";
            default -> "mask-" + materialMask;
        };
    }

    /**
     * Depth is the red channel as byte/255, with no inverse tonemap. The constant 0.5 for a
     * missing image passes isWorldPixel and makes every depth comparison equal.
     */
    private static float depthValue(Image depth, String stage, int x, int y) {
        if (depth == null) {
            return 0.5f;
        }
        float[] linear = linearAtDisplay(depth, stage, x, y);
        return linear[0];
    }

    private static float[] rawAtDisplay(Image image, String stage, int displayX, int displayY) {
        DebugPixelCoordinate.TargetPoint point = targetPoint(image, stage, displayX, displayY);
        return image.rawAt(point.targetX(), point.targetY());
    }

    private static float[] linearAtDisplay(Image image, String stage, int displayX, int displayY) {
        DebugPixelCoordinate.TargetPoint point = targetPoint(image, stage, displayX, displayY);
        return image.linearAt(point.targetX(), point.targetY());
    }

    /**
     * The orientation depends only on whether the stage label contains "display".
     * DebugPixelCoordinate.toTarget also receives the stage image's own size.
     */
    private static DebugPixelCoordinate.TargetPoint targetPoint(Image image, String stage, int displayX, int displayY) {
        DebugPixelCoordinate.Orientation orientation = stage.contains("display")
                ? DebugPixelCoordinate.Orientation.TOP_LEFT
                : DebugPixelCoordinate.Orientation.BOTTOM_LEFT;
        return DebugPixelCoordinate.toTarget(displayX, displayY, image.width(), image.height(), orientation);
    }

    /**
     * With 8-bit depth, only byte 0 (0.0) and byte 255 (1.0) fall outside this range. Byte 1
     * (≈0.0039) and byte 254 (≈0.996) both count as world geometry.
     */
    private static boolean isWorldPixel(float depth) {
        return depth > 0.0001f && depth < 0.9995f;
    }

    /**
     * These are the BT.709 luma weights, applied to whatever values are passed in, here mostly
     * inverse-tonemapped ones.
     */
    private static float luminance(float[] rgb) {
        return rgb[0] * 0.2126f + rgb[1] * 0.7152f + rgb[2] * 0.0722f;
    }

    /**
     * The result is (max−min)/max, with 0 for black. For example, [0.8, 0.4, 0.2] gives
     * (0.8−0.2)/0.8 = 0.75.
     */
    private static float saturation(float[] rgb) {
        float max = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        float min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
        return max <= 0.000001f ? 0.0f : (max - min) / max;
    }

    private static float safeRatio(float numerator, float denominator) {
        return numerator / Math.max(denominator, 0.000001f);
    }

    private static float distance(float[] a, float[] b) {
        float dr = a[0] - b[0];
        float dg = a[1] - b[1];
        float db = a[2] - b[2];
        return (float) Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static String rgb(float[] rgb) {
        return String.format(Locale.ROOT, "[%.5f, %.5f, %.5f]", rgb[0], rgb[1], rgb[2]);
    }

    private static Image loadRequired(Path path) throws IOException {
        Image image = loadOptional(path);
        if (image == null) {
            throw new IOException("Missing required dump image: " + path.toAbsolutePath());
        }
        return image;
    }

    /**
     * Returns null when the file is absent. Throws when the file exists but ImageIO finds no
     * reader for it.
     */
    private static Image loadOptional(Path path) throws IOException {
        if (!Files.isRegularFile(path)) {
            return null;
        }
        BufferedImage buffered = ImageIO.read(path.toFile());
        if (buffered == null) {
            throw new IOException("Could not read image: " + path.toAbsolutePath());
        }
        return new Image(buffered);
    }

    /**
     * This inverts v = x/(1+x) as x = v/(1−v), so byte b maps to b/(255−b). Byte 128 gives ≈1.004
     * and byte 254 gives 254. Byte 255 (v=1.0) would divide by zero and is clamped to 999.
     */
    private static float inverseTonemap(float value) {
        if (value >= 0.999f) {
            return 999.0f;
        }
        return value / Math.max(1.0e-6f, 1.0f - value);
    }

    @FunctionalInterface
    private interface ScoreFunction {
        float score(float[] rgb);
    }

    private record Image(BufferedImage bufferedImage) {
        int width() {
            return bufferedImage.getWidth();
        }

        int height() {
            return bufferedImage.getHeight();
        }

        /**
         * Alpha is ignored. Each color channel is inverse-tonemapped from its byte/255 value.
         */
        float[] rawAt(int x, int y) {
            float[] linear = linearAt(x, y);
            return new float[]{inverseTonemap(linear[0]), inverseTonemap(linear[1]), inverseTonemap(linear[2])};
        }

        /**
         * getRGB returns packed ARGB. Each color byte is divided by 255 with no gamma conversion.
         */
        float[] linearAt(int x, int y) {
            int argb = bufferedImage.getRGB(x, y);
            return new float[]{
                    ((argb >>> 16) & 255) / 255.0f,
                    ((argb >>> 8) & 255) / 255.0f,
                    (argb & 255) / 255.0f
            };
        }
    }

    /**
     * The display field holds inverse-tonemapped RGB. The score field means the classifier score,
     * higher being better, or for a control pixel the findControl distance, lower being better.
     */
    private record Candidate(int x, int y, float[] display, float depth, int materialMask, String classification, float score) {
    }

    /**
     * Accumulates the bounding box, pixel count, per-channel sums and the color of the
     * highest-luminance pixel. Since qualifying pixels have luminance above 0.60 and peakLuminance
     * starts at 0, the first added pixel always sets the peak.
     */
    private static final class Region {
        private int minX;
        private int minY;
        private int maxX;
        private int maxY;
        private int area;
        private final float[] sumRgb = new float[3];
        private final float[] peakRgb = new float[3];
        private float peakLuminance;

        private Region(int x, int y) {
            this.minX = x;
            this.minY = y;
            this.maxX = x;
            this.maxY = y;
        }

        private void add(int x, int y, float[] rgb) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            area++;
            sumRgb[0] += rgb[0];
            sumRgb[1] += rgb[1];
            sumRgb[2] += rgb[2];
            float lum = luminance(rgb);
            if (lum > peakLuminance) {
                peakLuminance = lum;
                peakRgb[0] = rgb[0];
                peakRgb[1] = rgb[1];
                peakRgb[2] = rgb[2];
            }
        }

        private float[] meanRgb() {
            // The max(1, area) guard avoids division by zero for a region nothing was added to.
            return new float[]{sumRgb[0] / Math.max(1, area), sumRgb[1] / Math.max(1, area), sumRgb[2] / Math.max(1, area)};
        }
    }

    /**
     * Each scorer returns 0 to reject a pixel and a positive score otherwise, and addCandidates
     * drops anything at or below 0.
     */
    private static final class PixelScore {
        static float bright(float[] rgb) {
            float lum = luminance(rgb);
            return lum > 0.60f ? lum : 0.0f;
        }

        /**
         * For example, [0.2, 0.5, 0.1] gives a ratio of 0.5/0.2=2.5 and luminance ≈0.407, so the
         * score is ≈2.907.
         */
        static float green(float[] rgb) {
            float ratio = safeRatio(rgb[1], Math.max(rgb[0], rgb[2]));
            return ratio > 1.22f && luminance(rgb) > 0.08f ? ratio + luminance(rgb) : 0.0f;
        }

        /**
         * For example, [0.8, 0.7, 0.2] gives 0.7−0.25=0.45 and luminance ≈0.685, so the score is
         * ≈1.135.
         */
        static float yellow(float[] rgb) {
            float yellow = Math.min(rgb[0], rgb[1]) - rgb[2] * 1.25f;
            return yellow > 0.12f && luminance(rgb) > 0.20f ? yellow + luminance(rgb) : 0.0f;
        }

        /**
         * The score is luminance times saturation. For example, [0.8, 0.4, 0.2] gives ≈0.472·0.75
         * ≈ 0.354.
         */
        static float saturatedBright(float[] rgb) {
            float lum = luminance(rgb);
            float sat = saturation(rgb);
            return lum > 0.18f && sat > 0.35f ? lum * sat : 0.0f;
        }
    }
}
