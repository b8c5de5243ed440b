/*
 * Gives one owner access to ray tracing: each factory or registration method first calls
 * manager.requireAccess(owner), then delegates to the acceleration structure code, the pipeline
 * code or the manager, passing the same owner. isAvailable only asks the manager and makes no
 * access check.
 */
package net.calnotix.internal.gpu;

import java.util.List;

import net.calnotix.api.gpu.ManagedGpuImage;
import net.calnotix.api.raytracing.ManagedAccelerationStructure;
import net.calnotix.api.raytracing.ManagedRayTracingPipeline;
import net.calnotix.api.raytracing.RayTracingAccess;
import net.calnotix.api.raytracing.RayTracingInstance;
import net.calnotix.api.raytracing.RayTracingPassRegistration;
import net.calnotix.api.raytracing.RayTracingPipelineDescriptor;
import net.calnotix.api.raytracing.RayTracingTriangleGeometry;

final class RayTracingAccessImpl implements RayTracingAccess {
    private final String owner;
    private final RayTracingManager manager;

    RayTracingAccessImpl(String owner, RayTracingManager manager) {
        this.owner = owner;
        this.manager = manager;
    }

    @Override public boolean isAvailable() {
        return manager.available(owner);
    }
    @Override public ManagedAccelerationStructure createBottomLevel(RayTracingTriangleGeometry geometry) {
        manager.requireAccess(owner);
        return ManagedAccelerationStructureImpl.bottomLevel(manager, owner, geometry);
    }
    @Override public ManagedAccelerationStructure createTopLevel(List<RayTracingInstance> instances) {
        manager.requireAccess(owner);
        return ManagedAccelerationStructureImpl.topLevel(manager, owner, instances);
    }
    @Override public ManagedRayTracingPipeline createPipeline(RayTracingPipelineDescriptor descriptor) {
        manager.requireAccess(owner);
        return ManagedRayTracingPipelineImpl.create(manager, owner, descriptor);
    }
    @Override public RayTracingPassRegistration registerPass(ManagedRayTracingPipeline pipeline, ManagedAccelerationStructure topLevel, ManagedGpuImage output) {
        manager.requireAccess(owner);
        // Registration is handled by the manager, which receives the pipeline, top-level structure
        // and output image together with the owner.
        return manager.register(owner, pipeline, topLevel, output);
    }
}
