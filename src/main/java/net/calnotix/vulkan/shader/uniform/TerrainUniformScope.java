/*
 * Keeps shared static counters around terrain uniform work: begin and end each advance an epoch
 * and adjust a nesting depth, and uploadEpoch reports the epoch only at depth one with a loaded
 * world, so each separate scope yields a different non-zero value.
 */
package net.calnotix.vulkan.shader.uniform;

import net.minecraft.client.Minecraft;

public final class TerrainUniformScope {
    private static final boolean ENABLED = !Boolean.getBoolean("calnotix.performance.disableUniformScope");

    private static long epoch;
    private static int depth;
    private static boolean worldPresent;

    private TerrainUniformScope() {
    }

    public static void begin() {
        ++epoch;
        ++depth;
        Minecraft minecraft = Minecraft.getInstance();
        worldPresent = minecraft != null && minecraft.level != null;
    }

    public static void end() {
        ++epoch;
        // Clamped at zero so an unmatched end cannot drive depth negative; the epoch still
        // advances, so a value read inside the scope no longer matches afterwards.
        depth = Math.max(0, depth - 1);
    }

    // Non-zero only inside a single, non-nested scope while a world is loaded
    public static long uploadEpoch() {
        return ENABLED && worldPresent && depth == 1 ? epoch : 0L;
    }
}
