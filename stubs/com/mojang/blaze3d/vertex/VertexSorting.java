// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexSorting (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    int[] sort(org.joml.Vector3f[] points);

    /** Farthest first along -z, as for an orthographic projection. */
    VertexSorting ORTHOGRAPHIC_Z = points -> {
        Integer[] order = new Integer[points.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        java.util.Arrays.sort(order, (a, b) -> Float.compare(points[a].z(), points[b].z()));
        int[] result = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            result[i] = order[i];
        }
        return result;
    };
}
