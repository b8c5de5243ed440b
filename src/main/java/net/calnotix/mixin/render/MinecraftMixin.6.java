package net.calnotix.mixin.render;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.calnotix.dev.GuiFinalAudit;
import net.calnotix.dev.IceWaterProbe;
import net.calnotix.dev.PerformanceProbe;
import net.calnotix.dev.PerformanceScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    /**
     * The base position that all step offsets are relative to. The ice probe, performance,
     * dimension GUI and plant lighting branches read these fields while building the list, so they
     * must already hold the current base when the method runs.
     */
    @Unique
    private double calnotix$devCameraBaseX;
    @Unique
    private double calnotix$devCameraBaseY;
    @Unique
    private double calnotix$devCameraBaseZ;

    /**
     * One capture step: a name, a view, an offset from the camera base, and the time, weather and
     * dimension to apply. The shorter constructors fill in -1L and empty strings. world_cleanup
     * passes those same values explicitly, so both forms build equal steps.
     */
    private record CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ,
                              long dayTime, String weather, String dimension) {
        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ,
                           long dayTime, String weather) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, dayTime, weather, "");
        }

        private CameraStep(String name, float yaw, float pitch, double offsetX, double offsetY, double offsetZ) {
            this(name, yaw, pitch, offsetX, offsetY, offsetZ, -1L, "", "");
        }
    }

    /**
     * An absolute position; the dimension GUI sequence subtracts the camera base from it.
     */
    @Unique
    private record DimensionTarget(double x, double y, double z) {
    }

    /**
     * Picks the camera sequence for the capture run. Checks run in a fixed order and the first
     * match wins. The ice-water probe ignores the kind property entirely. The water_surface_*
     * kinds come next, then the performance probe and the GUI audit, which override every kind
     * tested after them. Moving a block changes which sequence is used when several switches are
     * set at once. Offsets in each step are relative to the camera base fields, not absolute world
     * coordinates.
     */
    @Unique
    private CameraStep[] calnotix$cameraSequenceSteps() {
        if (IceWaterProbe.ACTIVE) {
            // All four steps share one position and view and differ only in name.
            if (IceWaterProbe.USERLIKE) {
                double userX = IceWaterProbe.userLikeXOffset(this.calnotix$devCameraBaseX);
                double userY = IceWaterProbe.userLikeYOffset(this.calnotix$devCameraBaseY);
                double userZ = IceWaterProbe.userLikeZOffset(this.calnotix$devCameraBaseZ);
                return new CameraStep[] {
                        new CameraStep("ice_userlike_high_shader_off_borders_off", 0.0F, 45.0F,
                                userX, userY, userZ, 6000L, "clear"),
                        new CameraStep("ice_userlike_high_shader_on_borders_off", 0.0F, 45.0F,
                                userX, userY, userZ, 6000L, "clear"),
                        new CameraStep("ice_userlike_high_shader_on_borders_on", 0.0F, 45.0F,
                                userX, userY, userZ, 6000L, "clear"),
                        new CameraStep("ice_userlike_high_shader_off_borders_on", 0.0F, 45.0F,
                                userX, userY, userZ, 6000L, "clear"),
                };
            }
            double x = IceWaterProbe.xOffset(this.calnotix$devCameraBaseX);
            double y = IceWaterProbe.yOffset(this.calnotix$devCameraBaseY);
            double z = IceWaterProbe.zOffset(this.calnotix$devCameraBaseZ);
            if (IceWaterProbe.BORDER) {
                ArrayList<CameraStep> steps = new ArrayList<>();
                // Each host letter yields a label that picks its own X/Z position from the probe.
                // The off and on steps share that position at 35 above the probe's Y, giving eight
                // steps in all.
                for (String host : new String[] {"a", "b", "c", "d"}) {
                    String label = "ice_case_" + host;
                    double caseX = IceWaterProbe.caseXOffset(label, this.calnotix$devCameraBaseX);
                    double caseZ = IceWaterProbe.caseZOffset(label, this.calnotix$devCameraBaseZ);
                    steps.add(new CameraStep(label + "_off", 0.0F, 45.0F,
                            caseX, y + 35.0D, caseZ, 6000L, "clear"));
                    steps.add(new CameraStep(label + "_on", 0.0F, 45.0F,
                            caseX, y + 35.0D, caseZ, 6000L, "clear"));
                }
                return steps.toArray(CameraStep[]::new);
            }
            ArrayList<CameraStep> steps = new ArrayList<>();
            // Three steps at one close position: baseline, ice, then removed.
            if (Boolean.getBoolean("calnotix.devIceClose")) {
                for (String phase : new String[] { "baseline", "ice" }) {
                    steps.add(new CameraStep(phase + "_close", 0.0F, 25.0F,
                            x, y + 3.0D, z - 3.0D, 6000L, "clear"));
                }
                steps.add(new CameraStep("removed_close", 0.0F, 25.0F,
                        x, y + 3.0D, z - 3.0D, 6000L, "clear"));
                return steps.toArray(CameraStep[]::new);
            }
            // Each phase sweeps X in 16-block steps (0, 16, 32, 48 past the probe's X) and ends
            // with an overview. removed_overview follows both phases, for eleven steps in all.
            for (String phase : new String[] { "baseline", "ice" }) {
                for (int radius = 0; radius <= 3; radius++) {
                    steps.add(new CameraStep(phase + "_" + radius, 0.0F, 60.0F,
                            x + radius * 16, y + 18.0D, z - 10.0D, 6000L, "clear"));
                }
                steps.add(new CameraStep(phase + "_overview", 0.0F, 45.0F,
                        x, y + 90.0D, z - 90.0D, 6000L, "clear"));
            }
            steps.add(new CameraStep("removed_overview", 0.0F, 45.0F,
                    x, y + 90.0D, z - 90.0D, 6000L, "clear"));
            return steps.toArray(CameraStep[]::new);
        }
        // The kind is trimmed and lower-cased with Locale.ROOT, so " Water_Surface " still matches
        // and case mapping does not depend on the default locale. The default "yaw" matches no
        // branch. It falls through to the four-yaw sequence at the end, as does any unknown kind.
        String kind = System.getProperty("calnotix.dev.debugCameraSequenceKind", "yaw")
                .trim()
                .toLowerCase(Locale.ROOT);
        if ("water_surface_natural".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("natural_surface", 0.0F, 25.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("natural_shoreline", 90.0F, 45.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("natural_distance", 0.0F, 25.0F, 0.0D, 12.0D, -12.0D, 6000L, "clear"),
                    new CameraStep("natural_reverse", 180.0F, 35.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_underwater".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_above_water", 0.0F, 0.0F, 0.0D, -1.30D, 22.0D, 6000L, "clear"),
                    new CameraStep("02_surface_crossing", 0.0F, 0.0F, 0.0D, -1.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("03_underwater_1block_before", 0.0F, 0.0F, 0.0D, -2.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("04_underwater_deep_before", 0.0F, 0.0F, 0.0D, -7.67D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_fog".equals(kind)) {
            // Water surface height as an offset from the base. The other water_surface_* branches
            // below repeat this literal instead of reading it, so changing it here moves none of
            // them. These steps run from 1.0 above it down to 5.0 below.
            double surfaceY = -1.661239973645D;
            return new CameraStep[] {
                    new CameraStep("01_above", 0.0F, 0.0F, 0.0D, surfaceY + 1.0D, 22.0D, 6000L, "clear"),
                    new CameraStep("02_just_above", 0.0F, 0.0F, 0.0D, surfaceY + 0.05D, 22.0D, 6000L, "clear"),
                    new CameraStep("03_surface_intersection_before", 0.0F, 0.0F, 0.0D, surfaceY, 22.0D, 6000L, "clear"),
                    new CameraStep("04_just_below_before", 0.0F, 0.0F, 0.0D, surfaceY - 0.05D, 22.0D, 6000L, "clear"),
                    new CameraStep("05_underwater_1block_before", 0.0F, 0.0F, 0.0D, surfaceY - 1.0D, 22.0D, 6000L, "clear"),
                    new CameraStep("06_underwater_deep_before", 0.0F, 0.0F, 0.0D, surfaceY - 5.0D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_fog_crossing".equals(kind)) {
            // Nine heights from 0.30 above the surface to 0.30 below, symmetric around it.
            // crossing_4 sits exactly on it, and crossing_0 sits at -1.361239973645.
            double[] offsets = {0.30D, 0.20D, 0.10D, 0.05D, 0.0D, -0.05D, -0.10D, -0.20D, -0.30D};
            CameraStep[] steps = new CameraStep[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                steps[i] = new CameraStep("crossing_" + i, 0.0F, 0.0F, 0.0D,
                        -1.661239973645D + offsets[i], 22.0D, 6000L, "clear");
            }
            return steps;
        }
        if ("water_surface_absorption_crossing".equals(kind)) {
            // Eleven heights, densest within 0.02 of the surface; crossing_5 is exactly on it. The
            // step names repeat those of the fog crossing, but the heights differ.
            double[] offsets = {0.20D, 0.10D, 0.05D, 0.02D, 0.01D, 0.0D, -0.01D, -0.02D, -0.05D, -0.10D, -0.20D};
            CameraStep[] steps = new CameraStep[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                steps[i] = new CameraStep("crossing_" + i, 0.0F, 0.0F, 0.0D,
                        -1.661239973645D + offsets[i], 22.0D, 6000L, "clear");
            }
            return steps;
        }
        if ("water_surface_stage_sweep".equals(kind)) {
            // Nine heights within 0.10 of the surface; sweep_4 is exactly on it.
            double[] offsets = {0.10D, 0.05D, 0.02D, 0.01D, 0.0D, -0.01D, -0.02D, -0.05D, -0.10D};
            CameraStep[] steps = new CameraStep[offsets.length];
            for (int i = 0; i < offsets.length; i++) {
                steps[i] = new CameraStep("sweep_" + i, 0.0F, 0.0F, 0.0D,
                        -1.661239973645D + offsets[i], 22.0D, 6000L, "clear");
            }
            return steps;
        }
        if ("water_surface_iris_parity".equals(kind)) {
            // Relative to the surface height above, point_above sits exactly on it, point_below
            // 0.01 under it, and point_deeper 0.1 under it.
            return new CameraStep[] {
                    new CameraStep("point_above", 0.0F, 0.0F, 0.0D, -1.661239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("point_below", 0.0F, 0.0F, 0.0D, -1.671239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("point_deeper", 0.0F, 0.0F, 0.0D, -1.761239973645D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_gpu_cost".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("gpu_profile", 0.0F, 15.0F, 0.0D, -1.20D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_absorption_point".equals(kind)) {
            // Heights are 0.01 above and 0.01 below the surface. The same fractional yaw and pitch
            // pairs are repeated in the normal_sides and draw_trace branches.
            return new CameraStep[] {
                    new CameraStep("point_above", -0.017156966F, 0.4575129F, 0.0D, -1.651239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("point_below", 0.00135693F, 3.8493533F, 0.0D, -1.671239973645D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_split_deep".equals(kind)) {
            // above_wall is 0.01 above the surface; deep_wall is 5.0 below it.
            return new CameraStep[] {
                    new CameraStep("above_wall", -0.0285F, 17.131271F, 0.0D, -1.651239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("deep_wall", 0.0F, 0.0F, 0.0D, -6.661239973645D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_normal_sides".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("point_above", -0.017156966F, 0.4575129F, 0.0D, -1.651239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("point_below", 0.00135693F, 3.8493533F, 0.0D, -1.671239973645D, 22.0D, 6000L, "clear"),
                    new CameraStep("deep_up", 0.0F, -25.0F, 0.0D, -6.661239973645D, 22.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_draw_trace".equals(kind)) {
            // Thirteen steps in all: the two point probes, the nine-step sweep, then 1 and 5
            // blocks below the surface.
            List<CameraStep> steps = new ArrayList<>();
            steps.add(new CameraStep("point_above", -0.017156966F, 0.4575129F, 0.0D,
                    -1.651239973645D, 22.0D, 6000L, "clear"));
            steps.add(new CameraStep("point_below", 0.00135693F, 3.8493533F, 0.0D,
                    -1.671239973645D, 22.0D, 6000L, "clear"));
            double[] offsets = {0.10D, 0.05D, 0.02D, 0.01D, 0.0D, -0.01D, -0.02D, -0.05D, -0.10D};
            for (int i = 0; i < offsets.length; i++) {
                steps.add(new CameraStep("sweep_" + i, 0.0F, 0.0F, 0.0D,
                        -1.661239973645D + offsets[i], 22.0D, 6000L, "clear"));
            }
            steps.add(new CameraStep("deep_1", 0.0F, 0.0F, 0.0D, -2.661239973645D, 22.0D, 6000L, "clear"));
            steps.add(new CameraStep("deep_5", 0.0F, 0.0F, 0.0D, -6.661239973645D, 22.0D, 6000L, "clear"));
            return steps.toArray(CameraStep[]::new);
        }
        if ("water_surface_crossing".equals(kind)) {
            // Heights drop in 0.05 steps from -1.50 to -1.80, except around the intersect step,
            // which goes -1.65, -1.67, -1.70.
            return new CameraStep[] {
                    new CameraStep("07_surface_transition_above", 0.0F, 0.0F, 0.0D, -1.50D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_01", 0.0F, 0.0F, 0.0D, -1.55D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_02", 0.0F, 0.0F, 0.0D, -1.60D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_03", 0.0F, 0.0F, 0.0D, -1.65D, 22.0D, 6000L, "clear"),
                    new CameraStep("08_surface_transition_intersect", 0.0F, 0.0F, 0.0D, -1.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_04", 0.0F, 0.0F, 0.0D, -1.70D, 22.0D, 6000L, "clear"),
                    new CameraStep("crossing_05", 0.0F, 0.0F, 0.0D, -1.75D, 22.0D, 6000L, "clear"),
                    new CameraStep("09_surface_transition_below", 0.0F, 0.0F, 0.0D, -1.80D, 22.0D, 6000L, "clear"),
            };
        }
        if (PerformanceProbe.ENABLED) {
            String scene = PerformanceScene.scene();
            // Any scene other than "nether" or "end" runs in the overworld. Both steps carry that
            // dimension.
            String dimension = scene.equals("nether") ? "minecraft:the_nether"
                    : scene.equals("end") ? "minecraft:the_end" : "minecraft:overworld";
            double x = 0.0D;
            double y = scene.equals("open") ? 12.0D : 0.0D;
            double z = 0.0D;
            if (scene.equals("entities") || scene.equals("water")) {
                // Subtracting the base turns the absolute point (-400, 113, 140) into an offset.
                // With a base X of 10.0, x is -410.0, and base plus x is -400.0 again. Other
                // scenes keep an offset of zero, or 12 above the base for "open".
                x = -400.0D - this.calnotix$devCameraBaseX;
                y = 113.0D - this.calnotix$devCameraBaseY;
                z = 140.0D - this.calnotix$devCameraBaseZ;
            }
            // The two steps share position, pitch and time, and differ only in the _off/_on
            // suffix. The reverse property only swaps which suffix comes first. Boolean.getBoolean
            // is true only when the property is the string "true", ignoring case.
            boolean reverse = Boolean.getBoolean("calnotix.performance.reverse");
            return new CameraStep[] {
                    new CameraStep(scene + (reverse ? "_on" : "_off"), 0.0F,
                            scene.equals("water") ? 35.0F : 15.0F, x, y, z, 6000L, "clear", dimension),
                    new CameraStep(scene + (reverse ? "_off" : "_on"), 0.0F,
                            scene.equals("water") ? 35.0F : 15.0F, x, y, z, 6000L, "clear", dimension),
            };
        }
        if (GuiFinalAudit.active()) {
            ArrayList<CameraStep> steps = new ArrayList<>();
            if (Boolean.getBoolean("calnotix.devDimensionGui")) {
                int dimensionIndex = 0;
                // id here and the name array below are parallel and indexed by dimensionIndex, so
                // both must keep the same order and length. Each dimension adds three steps, ten
                // in total with the return step.
                for (String id : new String[] { "overworld", "the_nether", "the_end" }) {
                    String name = (new String[] { "overworld", "nether", "end" })[dimensionIndex];
                    DimensionTarget target = this.calnotix$dimensionTarget("minecraft:" + id);
                    // target is an absolute position. Subtracting the base gives the offset that
                    // brings base plus offset back onto it.
                    double x = target.x() - this.calnotix$devCameraBaseX;
                    double y = target.y() - this.calnotix$devCameraBaseY;
                    double z = target.z() - this.calnotix$devCameraBaseZ;
                    steps.add(new CameraStep("world_" + name, 0.0F, 15.0F, x, y, z, 6000L, "clear", "minecraft:" + id));
                    // %02d pads to two digits: index 0 gives "07_gui_overworld" and index 2 gives
                    // "09_gui_end". The pause steps use 10 to 12. Both use the eight-argument
                    // constructor, so their dimension is empty, unlike the world_ step before
                    // them.
                    steps.add(new CameraStep(String.format("%02d_gui_%s", 7 + dimensionIndex, name), 0.0F, 15.0F, x, y, z, 6000L, "clear"));
                    steps.add(new CameraStep(String.format("%02d_pause_%s", 10 + dimensionIndex, name), 0.0F, 15.0F, x, y, z, 6000L, "clear"));
                    dimensionIndex++;
                }
                steps.add(new CameraStep("return_overworld", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:overworld"));
                return steps.toArray(CameraStep[]::new);
            }
            if (Boolean.getBoolean("calnotix.devGuiPauseFrames")) {
                for (String name : new String[] { "world", "04_pause", "final_world" }) {
                    steps.add(new CameraStep(name, 0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
                }
                return steps.toArray(CameraStep[]::new);
            }
            if (Boolean.getBoolean("calnotix.devGuiTooltip")) {
                for (String name : new String[] { "world", "creative_tooltip", "stock_creative_tooltip", "on_return_creative_tooltip", "final_world" }) {
                    steps.add(new CameraStep(name, 0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
                }
                return steps.toArray(CameraStep[]::new);
            }
            // Default GUI audit: these 18 steps, 20 resize steps and final_world make 39 in total,
            // all 12 above the base.
            for (String name : new String[] {
                    "01_world", "02_creative", "world_after_creative", "03_chat", "04_pause",
                    "paused_1", "paused_2", "paused_3", "05_options", "06_container",
                    "stock_world", "stock_creative", "stock_chat", "stock_pause", "stock_options",
                    "on_return_creative", "on_return_world", "pause_resize"
            }) {
                steps.add(new CameraStep(name, 0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
            }
            for (int cycle = 1; cycle <= 10; cycle++) {
                for (String size : new String[] { "small", "restore" }) {
                    steps.add(new CameraStep("resize_" + cycle + "_" + size,
                            0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
                }
            }
            steps.add(new CameraStep("final_world", 0.0F, 15.0F, 0.0D, 12.0D, 0.0D, 6000L, "clear"));
            return steps.toArray(CameraStep[]::new);
        }
        // Any kind beginning with plant_lighting reaches this branch, not only the exact name.
        // Only plant_lighting_invariance is handled differently.
        if (kind.startsWith("plant_lighting")) {
            ArrayList<CameraStep> steps = new ArrayList<>();
            // These offsets put the focus on a block centre instead of the raw base. With base X
            // 10.3, floor gives 10, plus 0.5 minus 10.3 is 0.2, so base plus offset is 10.5. For a
            // base of -2.3, floor gives -3 and the point is -2.5, still a centre. Y snaps to the
            // block's bottom face, and Z to the centre eight blocks further along +Z.
            double baseX = Math.floor(this.calnotix$devCameraBaseX) + 0.5D - this.calnotix$devCameraBaseX;
            double baseY = Math.floor(this.calnotix$devCameraBaseY) - this.calnotix$devCameraBaseY;
            double baseZ = Math.floor(this.calnotix$devCameraBaseZ) + 8.5D - this.calnotix$devCameraBaseZ;
            String angles = System.getProperty("calnotix.dev.debugPlantAngles", "0,180,90,45,135,225,270,315");
            double radius = Double.parseDouble(System.getProperty("calnotix.dev.debugPlantRadius", "10"));
            float pitch = Float.parseFloat(System.getProperty("calnotix.dev.debugPlantPitch", "8"));
            // The dripstone focus moves the circle's centre 11 blocks along +X. This happens
            // before either the invariance or the circle steps are built.
            if ("dripstone".equalsIgnoreCase(System.getProperty("calnotix.dev.debugPlantFocus", ""))) {
                baseX += 11.0D;
            }
            if (kind.equals("plant_lighting_invariance")) {
                // The invariance position is the yaw-45 point of that circle: with radius 10, the
                // diagonal is about 7.071 on both axes. The yaw steps turn the view while the
                // position stays fixed. The pitch steps use yaw 45, which faces the focus. Pitch
                // here is fixed at 8, not the configured pitch.
                double diagonal = radius / Math.sqrt(2.0D);
                double invarianceX = baseX + diagonal;
                double invarianceZ = baseZ - diagonal;
                for (int yaw : new int[] { 0, 90, 180, 270 }) {
                    steps.add(new CameraStep("yaw" + yaw, yaw, 8.0F, invarianceX, baseY, invarianceZ, 6000L, "clear"));
                }
                for (int invariancePitch : new int[] { -30, 0, 30 }) {
                    steps.add(new CameraStep("pitch" + invariancePitch, 45.0F, invariancePitch, invarianceX, baseY, invarianceZ, 6000L, "clear"));
                }
                return steps.toArray(CameraStep[]::new);
            }
            // Each yaw puts the camera on a circle of the given radius around the focus.
            // Minecraft's yaw faces (-sin, cos) on X/Z, so each position sits radius blocks behind
            // the focus along the view, and every step looks at the same point. With radius 10,
            // yaw 0 gives (baseX, baseZ - 10) and yaw 90 gives (baseX + 10, baseZ). A token that
            // is not an integer throws NumberFormatException, and no sequence is returned.
            for (String token : angles.split(",")) {
                int yaw = Integer.parseInt(token.trim());
                double angle = Math.toRadians(yaw);
                steps.add(new CameraStep("yaw" + yaw, yaw, pitch,
                        baseX + radius * Math.sin(angle), baseY, baseZ - radius * Math.cos(angle), 6000L, "clear"));
            }
            return steps.toArray(CameraStep[]::new);
        }
        if ("water_surface_dark_stripe_invariance".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("yaw0", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw45", 45.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw90", 90.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw180", 180.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch_minus30", 0.0F, -30.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch0", 0.0F, 0.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus30", 0.0F, 30.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_dark_stripe".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("baseline", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw_minus15", -15.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("yaw_plus15", 15.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch_minus15", 0.0F, 20.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus15", 0.0F, 50.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
            };
        }
        if ("water_surface_dynamic".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("05_water_dynamic_before", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("06_water_dynamic_after_place", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("07_water_dynamic_flow", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
                    new CameraStep("08_water_dynamic_removed", 0.0F, 35.0F, 30.0D, 3.0D, 4.0D, 6000L, "clear"),
            };
        }
        if ("water_surface".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_water_surface_before", 0.0F, 22.0F, 0.0D, 2.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_water_shoreline_before", 0.0F, 55.0F, -13.0D, 1.0D, 5.0D, 6000L, "clear"),
                    new CameraStep("03_water_distance_before", 0.0F, 18.0F, 0.0D, 6.0D, -15.0D, 6000L, "clear"),
                    new CameraStep("04_waterlogged_before", 0.0F, 45.0F, -2.0D, 2.0D, 9.0D, 6000L, "clear"),
                    new CameraStep("10_underwater_surface", 0.0F, 0.0F, 0.0D, -1.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("11_underwater_1block", 0.0F, 0.0F, 0.0D, -2.67D, 22.0D, 6000L, "clear"),
                    new CameraStep("12_underwater_deep", 0.0F, 0.0F, 0.0D, -7.67D, 22.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial_stock".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("control_on_before", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("11_stock_world", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("stock_sun", 0.0F, -90.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("stock_moon", 0.0F, -90.0F, 0.0D, 200.0D, 0.0D, 18000L, "clear"),
                    new CameraStep("control_on_after", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial_world".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("world_ray_visual", 0.0F, 0.0F, 0.0D, 1000.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial_ray".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("ray_pitch0", 0.0F, 0.0F, 0.0D, 1000.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ray_pitch_minus30", 0.0F, -30.0F, 0.0D, 1000.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ray_pitch_plus30", 0.0F, 30.0F, 0.0D, 1000.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial_objects".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("09_sun_noon", 0.0F, -50.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("10_sun_sunset", 82.0F, -9.4F, 0.0D, 200.0D, 0.0D, 12000L, "clear"),
                    new CameraStep("11_moon_midnight", 0.0F, -50.0F, 0.0D, 200.0D, 0.0D, 18000L, "clear"),
                    new CameraStep("12_moon_angle", 20.0F, -40.0F, 0.0D, 200.0D, 0.0D, 18000L, "clear"),
                    new CameraStep("sun_yaw", 20.0F, -40.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("sun_movement", 0.0F, -50.0F, 40.0D, 240.0D, 20.0D, 6000L, "clear"),
            };
        }
        if ("sky_celestial".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_sky_noon_before", 0.0F, 0.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_sky_sunset_before", 90.0F, 0.0F, 0.0D, 200.0D, 0.0D, 12000L, "clear"),
                    new CameraStep("03_sky_midnight_before", 0.0F, 0.0F, 0.0D, 200.0D, 0.0D, 18000L, "clear"),
                    new CameraStep("sky_sunrise", 270.0F, 0.0F, 0.0D, 200.0D, 0.0D, 0L, "clear"),
                    new CameraStep("sky_pitch_minus30", 0.0F, -30.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("sky_pitch_plus30", 0.0F, 30.0F, 0.0D, 200.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("shadow_receiver_regression".equals(kind)) {
            List<CameraStep> steps = new ArrayList<>();
            for (String name : new String[] { "control_on_before", "11_stock_world", "control_on_after" }) {
                steps.add(new CameraStep(name, 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
            }
            steps.add(new CameraStep("rain_regression", 90.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "rain"));
            // Three control steps, the rain step, then 20 resize steps: 24 in all.
            for (int cycle = 1; cycle <= 10; cycle++) {
                steps.add(new CameraStep("shadow_resize_" + cycle + "_small",
                        0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
                steps.add(new CameraStep("shadow_resize_" + cycle + "_restore",
                        0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
            }
            return steps.toArray(new CameraStep[0]);
        }
        if ("shadow_receiver_sweep".equals(kind) || "shadow_receiver_scene".equals(kind)) {
            List<CameraStep> steps = new ArrayList<>();
            if ("shadow_receiver_sweep".equals(kind)) {
                // Sweep counts: 24 here, 6 extra pitches, 16 raised views and 12 lighting views,
                // then shadow_scene_normal. That is 59 steps before the single-frame check and 69
                // in full; the scene kind gives 1 or 11.
                for (int yaw = 0; yaw < 360; yaw += 45) {
                    for (int pitch : new int[] { -45, 0, 45 }) {
                        steps.add(new CameraStep("day_y0_yaw" + yaw + "_pitch" + pitch,
                                yaw, pitch, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
                    }
                }
                // None of these pitches repeats -45, 0 or 45 from the loop above, so the yaw0
                // names stay distinct.
                for (int pitch : new int[] { -60, -30, -15, 15, 30, 60 }) {
                    steps.add(new CameraStep("day_y0_yaw0_pitch" + pitch,
                            0.0F, pitch, 0.0D, 0.0D, 0.0D, 6000L, "clear"));
                }
                for (int y : new int[] { 20, 40 }) {
                    for (int yaw : new int[] { 0, 90, 180, 270 }) {
                        for (int pitch : new int[] { -15, 30 }) {
                            steps.add(new CameraStep("day_y" + y + "_yaw" + yaw + "_pitch" + pitch,
                                    yaw, pitch, 0.0D, y, 0.0D, 6000L, "clear"));
                        }
                    }
                }
                for (String lighting : new String[] { "sunset", "night", "rain" }) {
                    // Rain keeps time 6000; only the rain entry sets weather to "rain".
                    long time = "sunset".equals(lighting) ? 12000L : "night".equals(lighting) ? 18000L : 6000L;
                    for (int yaw : new int[] { 0, 90, 180, 270 }) {
                        steps.add(new CameraStep(lighting + "_y0_yaw" + yaw + "_pitch15",
                                yaw, 15.0F, 0.0D, 0.0D, 0.0D, time, "rain".equals(lighting) ? "rain" : "clear"));
                    }
                }
            }
            steps.add(new CameraStep("shadow_scene_normal", 0.0F, 35.0F, 0.0D, 30.0D, 0.0D, 6000L, "clear"));
            // This early return applies to both sweep and scene kinds. For scene it leaves only
            // shadow_scene_normal.
            if (Boolean.getBoolean("calnotix.dev.debugShadowProbeSingleFrame")) {
                return steps.toArray(new CameraStep[0]);
            }
            for (int yaw : new int[] { 0, 90, 180, 270 }) {
                steps.add(new CameraStep("shadow_scene_yaw" + yaw, yaw, 0.0F, 0.0D, 30.0D, 0.0D, 6000L, "clear"));
            }
            for (int pitch : new int[] { -30, 0, 30 }) {
                steps.add(new CameraStep("shadow_scene_pitch" + pitch,
                        0.0F, pitch, 0.0D, 30.0D, 0.0D, 6000L, "clear"));
            }
            steps.add(new CameraStep("shadow_scene_cube", 0.0F, 30.0F, -10.0D, 22.0D, 0.0D, 6000L, "clear"));
            steps.add(new CameraStep("shadow_scene_tree", 0.0F, 25.0F, 8.0D, 24.0D, 0.0D, 6000L, "clear"));
            steps.add(new CameraStep("shadow_scene_side", 90.0F, 25.0F, 25.0D, 25.0D, 16.0D, 6000L, "clear"));
            return steps.toArray(new CameraStep[0]);
        }
        if ("world_cleanup".equals(kind) || "world_cleanup_verify".equals(kind)) {
            // world_cleanup_verify shares the single cleanup step.
            return new CameraStep[] {
                    new CameraStep("cleanup_world", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, -1L, ""),
            };
        }
        if ("shadow_band_sweep".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("yaw0_up", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw0_level", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw0_down", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw90_level", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw90_down", 90.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw180_level", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw180_down", 180.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw270_down", 270.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ground_yaw0", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ground_yaw90", 90.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("ground_yaw180", 180.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("sunset_yaw0", 0.0F, 10.0F, 0.0D, 0.0D, 0.0D, 12000L, "clear"),
            };
        }
        if ("cloud_final_probe".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("foreground", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("landmark_ground", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("landmark_plus40", 0.0F, 0.0F, 0.0D, 40.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("landmark_plus100", 0.0F, 0.0F, 0.0D, 100.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_binary".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("04_solid_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_leaf_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_open_sky", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_direction_acceptance".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_direction_pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_direction_pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("03_direction_pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("04_solid_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_leaf_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_open_sky", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("07_y_ground", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("08_y_plus40", 0.0F, 0.0F, 0.0D, 40.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("09_y_plus100", 0.0F, 0.0F, 0.0D, 100.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("10_hand_regression", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("far_occlusion", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("control_on_before", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("11_stock_world", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("control_on_after", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_direction_numeric".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw90", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw180", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("yaw270", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_occlusion_probe".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("foreground_probe", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_homogeneous".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("02_candidate_pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("03_candidate_pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("04_candidate_pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_candidate_yaw90", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("candidate_yaw180", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("candidate_yaw270", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_y_ground", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("07_y_plus40", 0.0F, 0.0F, 0.0D, 40.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("08_y_plus100", 0.0F, 0.0F, 0.0D, 100.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("09_foreground_occlusion", 0.0F, -10.0F, 0.0D, -25.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("10_far_occlusion", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_control".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("control_on_before", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("11_stock_world", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("control_on_after", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        // Built with the six-argument constructor, so dayTime is -1L and weather is empty. The
        // steps move 2 blocks either way on X.
        if ("translation".equals(kind) || "entity".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("center", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D),
                    new CameraStep("plus_x", 0.0F, 0.0F, 2.0D, 0.0D, 0.0D),
                    new CameraStep("minus_x", 0.0F, 0.0F, -2.0D, 0.0D, 0.0D),
            };
        }
        if ("entity_occlusion".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("entity_occlusion", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("entity_shadow_control".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("entity_shadow_front", 0.0F, 0.0F, 0.0D, 0.0D, -5.0D, 6000L, "clear"),
                    new CameraStep("entity_shadow_diagonal", -25.0F, 4.0F, -5.0D, 0.0D, -3.0D, 6000L, "clear"),
                    new CameraStep("entity_shadow_wall_side", -38.0F, 4.0F, -5.0D, 0.0D, -3.0D, 6000L, "clear"),
            };
        }
        if ("sky".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("sky_day", 0.0F, -35.0F, 0.0D, 96.0D, 0.0D, 1000L, "clear"),
                    new CameraStep("sky_sunset", 0.0F, -20.0F, 0.0D, 96.0D, 0.0D, 12000L, "clear"),
                    new CameraStep("sky_night", 0.0F, -35.0F, 0.0D, 96.0D, 0.0D, 18000L, "clear"),
            };
        }
        if ("celestial".equals(kind) || "sun_moon".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("sun_noon", 0.0F, -90.0F, 0.0D, 96.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("moon_midnight", 0.0F, -90.0F, 0.0D, 96.0D, 0.0D, 18000L, "clear"),
            };
        }
        if ("rain_world_lock".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_rain_yaw0", 0.0F, 0.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("02_rain_yaw90", 90.0F, 0.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("03_rain_yaw180", 180.0F, 0.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("04_rain_yaw270", 270.0F, 0.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("05_rain_pitchup", 0.0F, -30.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("06_rain_pitchdown", 0.0F, 30.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
            };
        }
        if ("weather".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("weather_clear", 0.0F, -25.0F, 0.0D, 96.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("weather_rain", 0.0F, -25.0F, 0.0D, 96.0D, 0.0D, 6000L, "rain"),
                    new CameraStep("weather_thunder", 0.0F, -25.0F, 0.0D, 96.0D, 0.0D, 6000L, "thunder"),
            };
        }
        if ("block_entities".equals(kind) || "block_entity".equals(kind) || "beacon".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("block_entities", 0.0F, 24.0F, 0.0D, 3.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("beacon_beam", 0.0F, -18.0F, 0.0D, 3.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("create_waterwheel_cull".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("create_front", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("create_back", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("create_left", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("create_right", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("create_above", 0.0F, -60.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("dimension".equals(kind) || "dimensions".equals(kind) || "dimension_switch".equals(kind)) {
            if (Boolean.getBoolean("calnotix.devClosureDimensions")) {
                ArrayList<CameraStep> steps = new ArrayList<>();
                for (String id : new String[] { "overworld", "the_nether", "the_end" }) {
                    // Each pair is {yaw, pitch}. Three dimensions times five views gives fifteen
                    // steps, each carrying its dimension.
                    for (int[] angle : new int[][] { { 0, 0 }, { 90, 0 }, { 180, 0 }, { 0, -30 }, { 0, 30 } }) {
                        steps.add(new CameraStep(id + "_yaw" + angle[0] + "_pitch" + angle[1],
                                angle[0], angle[1], 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:" + id));
                    }
                }
                return steps.toArray(CameraStep[]::new);
            }
            // Visits the nether and the end with a return to the overworld between them; every
            // step carries its dimension.
            return new CameraStep[] {
                    new CameraStep("dimension_overworld_initial", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:overworld"),
                    new CameraStep("dimension_nether", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:the_nether"),
                    new CameraStep("dimension_overworld_return_1", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:overworld"),
                    new CameraStep("dimension_end", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:the_end"),
                    new CameraStep("dimension_overworld_return_2", 0.0F, 15.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear", "minecraft:overworld"),
            };
        }
        if ("cloud_pitch".equals(kind) || "pitch".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("pitch_minus_60", 0.0F, -60.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_minus_30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus_30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("pitch_plus_60", 0.0F, 60.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_basis".equals(kind) || "cloud_baseline".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("03_pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("04_yaw90", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_yaw180", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_yaw270", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_pitch_single".equals(kind) || "pitch_single".equals(kind)) {
            // Yaw and pitch come straight from properties; a malformed value throws
            // NumberFormatException.
            float yaw = Float.parseFloat(System.getProperty("calnotix.dev.debugCameraYaw", "0"));
            float pitch = Float.parseFloat(System.getProperty("calnotix.dev.debugCameraPitch", "0"));
            return new CameraStep[] {
                    new CameraStep("pitch_single", yaw, pitch, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_single".equals(kind) || "single".equals(kind)) {
            // The name defaults to cloud_single and is used untrimmed, while weather is trimmed.
            // Long.getLong falls back to 6000 when the property is missing or not a valid long,
            // but the float and double parses throw on malformed values.
            String name = System.getProperty("calnotix.dev.debugCameraStepName", "cloud_single");
            float yaw = Float.parseFloat(System.getProperty("calnotix.dev.debugCameraYaw", "0"));
            float pitch = Float.parseFloat(System.getProperty("calnotix.dev.debugCameraPitch", "0"));
            double x = Double.parseDouble(System.getProperty("calnotix.dev.debugCameraXOffset", "0"));
            double y = Double.parseDouble(System.getProperty("calnotix.dev.debugCameraYOffset", "0"));
            double z = Double.parseDouble(System.getProperty("calnotix.dev.debugCameraZOffset", "0"));
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            String weather = System.getProperty("calnotix.dev.debugCameraWeather", "clear").trim();
            return new CameraStep[] {
                    new CameraStep(name, yaw, pitch, x, y, z, time, weather),
            };
        }
        if ("cloud_y_fixed_point".equals(kind) || "cloud_fixed_point".equals(kind)) {
            // Uses the same time and weather properties as cloud_single, applied to all three
            // heights.
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            String weather = System.getProperty("calnotix.dev.debugCameraWeather", "clear").trim();
            return new CameraStep[] {
                    new CameraStep("01_cloud_y_ground", 90.0F, -30.0F, 0.0D, 0.0D, 0.0D, time, weather),
                    new CameraStep("02_cloud_y_plus40", 90.0F, -30.0F, 0.0D, 40.0D, 0.0D, time, weather),
                    new CameraStep("03_cloud_y_plus100", 90.0F, -30.0F, 0.0D, 100.0D, 0.0D, time, weather),
            };
        }
        if ("cloud_occlusion".equals(kind) || "occlusion".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("cloud_occlusion", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("cloud_distance_altitude".equals(kind) || "cloud_distance".equals(kind) || "cloud_altitude".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("01_y_ground", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("02_y_plus40", 90.0F, 0.0F, 0.0D, 40.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("03_y_plus100", 90.0F, 0.0F, 0.0D, 100.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("04_near_terrain", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("05_far_terrain", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("06_open_sky", 90.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("07_pitch_minus30", 0.0F, -30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("08_pitch_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("09_pitch_plus30", 0.0F, 30.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("10_hand_regression", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("water".equals(kind) || "shoreline".equals(kind) || "underwater".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("open_water_surface", 0.0F, 18.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("shoreline", 0.0F, 26.0F, -5.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("shallow_water", 0.0F, 48.0F, -2.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("looking_down_into_water", 0.0F, 68.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("underwater", 0.0F, 0.0F, 0.0D, -2.0D, 8.0D, 6000L, "clear"),
                    new CameraStep("water_with_nearby_blocks", 25.0F, 20.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
            };
        }
        if ("lighting_floor".equals(kind) || "floor".equals(kind) || "lighting_materials".equals(kind)) {
            // The floor, wall and terrain kinds read the time property; they have one step each
            // and clear weather.
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            return new CameraStep[] {
                    new CameraStep("lighting_floor", 0.0F, 65.0F, 0.0D, 0.0D, 0.0D, time, "clear"),
            };
        }
        if ("lighting_wall".equals(kind) || "wall".equals(kind)) {
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            return new CameraStep[] {
                    new CameraStep("lighting_wall", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D, time, "clear"),
            };
        }
        if ("terrain".equals(kind) || "shadow".equals(kind)) {
            long time = Long.getLong("calnotix.dev.debugCameraTime", 6000L);
            return new CameraStep[] {
                    new CameraStep("terrain_down", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, time, "clear"),
            };
        }
        if ("terrain_time".equals(kind) || "lighting_time".equals(kind)) {
            return new CameraStep[] {
                    new CameraStep("time_1000", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, 1000L, "clear"),
                    new CameraStep("time_6000", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, 6000L, "clear"),
                    new CameraStep("time_11000", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, 11000L, "clear"),
                    new CameraStep("time_13000", 0.0F, 35.0F, 0.0D, 0.0D, 0.0D, 13000L, "clear"),
            };
        }
        // Fallback for "yaw" and any unmatched kind: four quarter turns at the base. It is built
        // with the six-argument constructor, so dayTime is -1L and weather is empty.
        return new CameraStep[] {
                new CameraStep("yaw_0", 0.0F, 0.0F, 0.0D, 0.0D, 0.0D),
                new CameraStep("yaw_90", 90.0F, 0.0F, 0.0D, 0.0D, 0.0D),
                new CameraStep("yaw_180", 180.0F, 0.0F, 0.0D, 0.0D, 0.0D),
                new CameraStep("yaw_270", 270.0F, 0.0F, 0.0D, 0.0D, 0.0D),
        };
    }

}
