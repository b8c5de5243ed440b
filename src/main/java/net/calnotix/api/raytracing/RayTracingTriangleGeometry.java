package net.calnotix.api.raytracing;

import net.calnotix.api.gpu.ManagedGpuBuffer;

/**
 * Indexed triangles for a bottom-level build: float3 positions and uint32 indices in managed
 * acceleration-structure build-input buffers.
 *
 * @param vertexBuffer buffer holding the positions
 * @param vertexOffset byte offset of the first position
 * @param vertexCount number of vertices
 * @param vertexStride bytes between positions
 * @param indexBuffer buffer holding the indices
 * @param indexOffset byte offset of the first index
 * @param indexCount number of indices, three per triangle
 */
public record RayTracingTriangleGeometry(ManagedGpuBuffer vertexBuffer, long vertexOffset, int vertexCount,
                                         int vertexStride, ManagedGpuBuffer indexBuffer, long indexOffset,
                                         int indexCount) {
}
