/*
 * Decides whether a Create water-wheel block entity can be drawn through a dedicated Vulkan
 * pipeline, and draws it when it can; a false result tells the caller to use the original
 * fallback. A static initializer resolves the needed Create classes and rotation method by
 * reflection, and only when the detected Create and Flywheel versions are supported. tryDraw then
 * checks properties, policy and pipeline limits, applies the rotation, and snapshots geometry and
 * per-object state. It then either queues a cached persistent mesh for batching, draws that mesh
 * directly, or uploads raw geometry for a single draw. Shared counters feed logLifecycleCensus,
 * and the reload and device hooks bump generations that invalidate cached meshes.
 */
package net.calnotix.compat.create;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calnotix.Initializer;
import net.calnotix.compat.CompatEnvironment;
import net.calnotix.compat.CompatModDetection;
import net.calnotix.dev.CreateFallbackPerfProbe;
import net.calnotix.dev.CreateOptimizationPerfProbe;
import net.calnotix.render.PipelineManager;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.device.DeviceManager;
import net.calnotix.vulkan.memory.buffer.IndexBuffer;
import net.calnotix.vulkan.memory.buffer.index.AutoIndexBuffer;
import net.calnotix.vulkan.memory.mesh.PersistentExternalMesh;
import net.calnotix.vulkan.memory.mesh.PersistentExternalMeshCache;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.texture.VTextureSelector;

import org.lwjgl.opengl.GL11;

public final class CreateDynamicObjectContract {
    /**
     * These property names are read through Boolean.getBoolean or System.getProperty on every
     * query rather than cached, so a change takes effect on the next call.
     */
    public static final String PROPERTY = "calnotix.devCreateDynamicDraw";
    public static final String PERSISTENT_PROPERTY = "calnotix.devCreatePersistentMesh";
    public static final String OPTIMIZATION_PROPERTY = "calnotix.createKineticOptimization";
    public static final String TARGET_CREATE = "6.0.8";
    public static final String TARGET_FLYWHEEL = "1.0.5";

    /**
     * Mirrors the mode parsed by CreateKineticOptimizationPolicy, so callers need not depend on
     * the policy's own enum.
     */
    public enum OptimizationMode { AUTO, ON, OFF }

    /**
     * True only when version detection passed and every reflective lookup in the static
     * initializer completed without throwing; each drawing path checks it before anything else.
     */
    private static final boolean EXACT_TARGET;
    private static final Class<?> WATER_WHEEL_CLASS;
    private static final Method STANDARD_ROTATION;
    private static final CreateRawGeometryAccess RAW_GEOMETRY;
    /**
     * Entries are looked up by the geometry identity object together with the current resource and
     * device generations.
     */
    private static final PersistentExternalMeshCache<Object> PERSISTENT_MESHES = new PersistentExternalMeshCache<>();
    /**
     * One-shot latches: each guarded log line is written at most once per process.
     */
    private static boolean failureReported;
    private static boolean sampleReported;
    private static boolean layoutReported;
    /**
     * Plain static counters with no synchronization; they are only changed inside tryDraw and
     * accept, which run after the render-thread check.
     */
    private static long acceptedDraws, staleRejectedDraws;
    private static long geometryPackCount, geometryPackBytes, geometryPackNanos, meshUploadFallbackFrames;
    private static boolean uploadFallbackReported;
    /**
     * Holds the identity hash of the last world that accepted a draw. activeWorldCount counts
     * changes of world, not distinct worlds: drawing in A, then B, then A again gives 3.
     */
    private static int lastActiveWorldIdentity;
    private static int activeWorldCount;
    /**
     * Both generations are passed to every cache lookup. resourceGeneration starts at 0 and
     * deviceGeneration starts at 1.
     */
    private static long resourceGeneration;
    private static long deviceGeneration = 1L;

    private CreateDynamicObjectContract() {}

    static {
        // Results go into locals first so that each static final is assigned exactly once after
        // the try, whether or not it fails.
        Class<?> waterWheel = null;
        Method standardRotation = null;
        CreateRawGeometryAccess rawGeometry = null;
        boolean exact = false;
        try {
            CompatEnvironment environment = CompatModDetection.snapshot();
            // All three conditions must hold; otherwise no reflection is attempted and the
            // contract stays disabled.
            exact = environment.createVersionSupported()
                    && environment.flywheelVersionSupported()
                    && !environment.detectionFailed();
            if (exact) {
                ClassLoader loader = CreateDynamicObjectContract.class.getClassLoader();
                // Passing false to Class.forName loads each class without running its static
                // initializer.
                Class<?> renderer = Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer", false, loader);
                Class<?> superByteBufferClass = Class.forName("net.createmod.catnip.render.SuperByteBuffer", false, loader);
                Class<?> kinetic = Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntity", false, loader);
                waterWheel = Class.forName("com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlockEntity", false, loader);
                // getMethod only finds public methods. The method is later invoked with a null
                // receiver, so it has to be static.
                standardRotation = renderer.getMethod("standardKineticRotationTransform", superByteBufferClass, kinetic, int.class);
                rawGeometry = CreateRawGeometryAccess.create();
            }
        } catch (Throwable failure) {
            // A failure part-way can leave waterWheel or standardRotation non-null while
            // EXACT_TARGET is false; pathEnabled's EXACT_TARGET check keeps those values from
            // being used.
            exact = false;
            reportFailureOnce("Create dynamic object contract is unavailable; using the original fallback", failure);
        }
        EXACT_TARGET = exact;
        WATER_WHEEL_CLASS = waterWheel;
        STANDARD_ROTATION = standardRotation;
        RAW_GEOMETRY = rawGeometry;
    }

    public static boolean exactTarget() { return EXACT_TARGET; }
    /**
     * The development property has no effect unless the exact target was detected.
     */
    public static boolean developmentEnabled() { return Boolean.getBoolean(PROPERTY) && EXACT_TARGET; }
    public static OptimizationMode parseOptimizationMode(String value) {
        // The switch has a case for every constant, so each parsed mode maps one-to-one onto this
        // enum.
        return switch (CreateKineticOptimizationPolicy.parseMode(value)) {
            case AUTO -> OptimizationMode.AUTO;
            case ON -> OptimizationMode.ON;
            case OFF -> OptimizationMode.OFF;
        };
    }
    public static OptimizationMode optimizationMode() { return parseOptimizationMode(System.getProperty(OPTIMIZATION_PROPERTY)); }
    public static boolean productionOptimizationEnabled() { return CreateKineticOptimizationPolicy.effectiveEnabled(); }
    /**
     * Any one of the development property, the persistent-mesh property or the production policy
     * opens the path. The development property alone enables drawing but not persistent meshes, so
     * those draws take the raw-upload branch.
     */
    public static boolean pathEnabled() {
        boolean productionEnabled = productionOptimizationEnabled();
        return EXACT_TARGET && (developmentEnabled()
                || Boolean.getBoolean("calnotix.devCreatePersistentMesh")
                || productionEnabled);
    }
    public static boolean persistentMeshEnabled() {
        boolean productionEnabled = productionOptimizationEnabled();
        if (!EXACT_TARGET) {
            return false;
        }
        return Boolean.getBoolean(PERSISTENT_PROPERTY) || productionEnabled;
    }
    /**
     * The pipeline is wanted exactly when the draw path could be used.
     */
    public static boolean shouldCreatePipeline() { return pathEnabled(); }
    // Push-constant block: object transform (64), color (16), light (8)
    public static int contractSize() { return 88; }

    /**
     * Returns true once the draw has been queued or issued and counted; false means nothing was
     * drawn. Must be called on the render thread with a live water-wheel entity, and any failure
     * after the rotation is turned into false.
     */
    public static boolean tryDraw(Object blockEntity, Object superBuffer, PoseStack pose, int light) {
        if (!pathEnabled() || WATER_WHEEL_CLASS == null || !WATER_WHEEL_CLASS.isInstance(blockEntity)
                || RAW_GEOMETRY == null || STANDARD_ROTATION == null || pose == null
                || !RenderSystem.isOnRenderThread()) {
            return false;
        }
        // Rejects entities that are removed, not in a client world, or no longer the entity stored
        // at their own position, for example an object left behind after its block was replaced.
        // These are counted in staleRejectedDraws.
        if (!(blockEntity instanceof BlockEntity entity) || entity.isRemoved()
                || !(entity.getLevel() instanceof ClientLevel level)
                || level.getBlockEntity(entity.getBlockPos()) != entity) {
            staleRejectedDraws++;
            return false;
        }
        GraphicsPipeline pipeline = PipelineManager.getCreateKineticDynamicPipeline();
        var renderer = Renderer.getInstance();
        // The pipeline's push-constant block must be exactly the 88-byte contract and must fit
        // within the device's maxPushConstantsSize; otherwise the draw is refused before anything
        // is invoked.
        if (pipeline == null || renderer == null || DeviceManager.deviceProperties == null
                || pipeline.getPushConstants() == null
                || pipeline.getPushConstants().getSize() != 88
                || pipeline.getPushConstants().getSize() > DeviceManager.deviceProperties.limits().maxPushConstantsSize()) {
            return false;
        }
        // The offsets logged here, 0, 64 and 80, follow from the 64-byte transform, the 16-byte
        // color and the 8-byte light block.
        if (!layoutReported) {
            layoutReported = true;
            Initializer.LOGGER.info("CREATE_DYNAMIC_CONTRACT_LAYOUT contractBytes={} maxPushConstantsSize={} objectTransformOffset={} instanceColorOffset={} instanceLightOffset={}",
                    88,
                    DeviceManager.deviceProperties.limits().maxPushConstantsSize(),
                    0, 64, 80);
        }
        long start = System.nanoTime();
        // Read once, so every circuit-breaker decision in this call uses the policy state at entry
        // even if a trip changes it part-way through.
        boolean productionPath = productionOptimizationEnabled();
        boolean renderStateSet = false;
        try {
            // Applies Create's standard kinetic rotation to the buffer before its geometry
            // reference and dynamic state are read. From here on, every exit passes through the
            // finally block, which resets the buffer.
            STANDARD_ROTATION.invoke(null, superBuffer, blockEntity, light);
            CreateRawGeometryAccess.GeometryReference geometryReference =
                    RAW_GEOMETRY.geometryReference(superBuffer);
            CreateRawGeometryAccess.DynamicState dynamic = RAW_GEOMETRY.snapshotDynamicState(superBuffer, pose);
            if (geometryReference == null || dynamic == null
                    || geometryReference.vertexCount() <= 0) {
                return false;
            }

            // Persistent path: geometry is packed and uploaded once per identity and generation,
            // and only per-object transform, color and light change per draw.
            if (persistentMeshEnabled()) {
                long lookupStart = System.nanoTime();
                PersistentExternalMesh mesh = PERSISTENT_MESHES.getOrCreate(
                        geometryReference.geometryIdentity(),
                        resourceGeneration,
                        deviceGeneration,
                        () -> {
                            try {
                                CreateRawGeometryAccess.GeometrySnapshot packed =
                                        RAW_GEOMETRY.snapshotGeometry(superBuffer);
                                if (packed == null) return null;
                                geometryPackCount++;
                                geometryPackBytes += packed.byteCount();
                                geometryPackNanos += packed.packingNanos();
                                CreateOptimizationPerfProbe.geometryPack(packed.packingNanos());
                                return new PersistentExternalMeshCache.UploadData(
                                        packed.bytes(), packed.vertexCount());
                            } catch (ReflectiveOperationException packingFailure) {
                                reportFailureOnce("Create persistent geometry packing failed; original fallback remains active", packingFailure);
                                if (productionPath) {
                                    CreateKineticOptimizationPolicy.tripCircuitBreaker(
                                            "persistent mesh geometry packing failure", packingFailure);
                                }
                                return null;
                            }
                        });
                CreateOptimizationPerfProbe.persistentMeshLookup(System.nanoTime() - lookupStart);
                // A ready mesh is offered to the batch renderer first. If enqueue refuses it, the
                // same draw data is drawn immediately below.
                if (mesh != null && mesh.ready()) {
                    var drawData = new DynamicObjectDrawData(
                            dynamic.objectTransform(),
                            dynamic.colorR(), dynamic.colorG(), dynamic.colorB(), dynamic.colorA(),
                            dynamic.packedLight());
                    boolean queued = CreateKineticBatchRenderer.enqueue(mesh, CreateInstanceData.from(drawData));
                    if (queued) {
                        return accept(level);
                    }

                    // Set before setupRenderState so that the finally block clears the solid
                    // render state even if setup itself throws.
                    renderStateSet = true;
                    RenderType solid = RenderType.solid();
                    solid.setupRenderState();
                    VRenderSystem.applyModelViewMatrix(RenderSystem.getModelViewMatrix());
                    VRenderSystem.applyProjectionMatrix(RenderSystem.getProjectionMatrix());
                    VRenderSystem.calculateMVP();
                    // GL_TRIANGLES
                    VRenderSystem.setPrimitiveTopologyGL(GL11.GL_TRIANGLES);
                    renderer.bindGraphicsPipeline(pipeline);
                    VRenderSystem.setGuiRenderPass(false);
                    VTextureSelector.bindCurrentWorldLightTexture();
                    VTextureSelector.bindShaderTextures(pipeline);
                    renderer.uploadAndBindUBOs(pipeline);
                    ByteBuffer pushData = drawData.writeToThreadLocal();
                    renderer.pushConstantsExplicit(pipeline, pushData);
                    // The shared quad index buffer is grown to cover this vertex count, and the
                    // index count is derived from the same vertex count.
                    AutoIndexBuffer quads = Renderer.getDrawer().getQuadsIndexBuffer();
                    quads.checkCapacity(mesh.vertexCount());
                    IndexBuffer indexBuffer = quads.getIndexBuffer();
                    Renderer.getDrawer().drawIndexed(
                            mesh.vertexBuffer(), indexBuffer, quads.getIndexCount(mesh.vertexCount()));
                    // Records the frame in which the mesh was last drawn.
                    mesh.markUsed(renderer.getFrameSerial());
                    return accept(level);
                }
                // A mesh that exists but is not ready counts one fallback frame and logs once. A
                // null mesh returns false without counting, and the caller renders this frame
                // itself.
                if (mesh != null) {
                    meshUploadFallbackFrames++;
                    if (!uploadFallbackReported) {
                        uploadFallbackReported = true;
                        Initializer.LOGGER.info("CREATE_PERSISTENT_MESH_FALLBACK_UPLOAD identity={} state=UPLOADING",
                                geometryReference.geometryIdentity());
                    }
                }
                return false;
            }

            // Raw path: the whole packed geometry is uploaded with every draw, which happens when
            // the path is enabled but persistent meshes are not.
            CreateRawGeometryAccess.GeometrySnapshot geometry =
                    RAW_GEOMETRY.snapshotGeometry(superBuffer);
            if (geometry == null || geometry.vertexCount() <= 0) return false;
            CreateRawGeometryAccess.Snapshot snapshot = new CreateRawGeometryAccess.Snapshot(
                    geometry.bytes(), geometry.vertexCount(), geometry.geometryIdentity(),
                    dynamic.objectTransform(),
                    dynamic.colorR(), dynamic.colorG(), dynamic.colorB(), dynamic.colorA(),
                    dynamic.packedLight(), dynamic.diffuseEnabled(), geometry.packingNanos()
            );
            if (snapshot.vertexCount() <= 0) return false;
            long preparationNs = System.nanoTime() - start;
            if (!sampleReported) {
                sampleReported = true;
                // The buffer is duplicated so the snapshot's position and byte order stay
                // untouched while the first vertex is read.
                ByteBuffer sample = snapshot.bytes().duplicate().order(ByteOrder.nativeOrder());
                // First vertex of the BLOCK format: position at 0, uv2 at 24, normal at 28
                Initializer.LOGGER.info("CREATE_DYNAMIC_CONTRACT_SAMPLE vertices={} rawBytes={} geometryIdentity={} position=({}, {}, {}) uv2=({}, {}) normal=0x{} matrix={} color=({}, {}, {}, {}) packedLight={} blockLight={} skyLight={} diffuse={}",
                        snapshot.vertexCount(), snapshot.byteCount(),
                        System.identityHashCode(snapshot.geometryIdentity()),
                        sample.getFloat(0),
                        sample.getFloat(4),
                        sample.getFloat(8),
                        sample.getShort(24),
                        sample.getShort(26),
                        Integer.toHexString(sample.getInt(28)),
                        snapshot.objectTransform(),
                        snapshot.colorR(), snapshot.colorG(), snapshot.colorB(), snapshot.colorA(),
                        snapshot.packedLight(), DynamicObjectDrawData.blockLight(snapshot.packedLight()),
                        DynamicObjectDrawData.skyLight(snapshot.packedLight()), snapshot.diffuseEnabled());
            }

            // The same per-object data as the persistent path, written into push constants instead
            // of being stored in the vertices.
            var drawData = new DynamicObjectDrawData(
                    snapshot.objectTransform(),
                    snapshot.colorR(), snapshot.colorG(), snapshot.colorB(), snapshot.colorA(),
                    snapshot.packedLight()
            );
            RenderSystem.assertOnRenderThread();
            RenderType solid = RenderType.solid();
            solid.setupRenderState();
            renderStateSet = true;
            VRenderSystem.applyModelViewMatrix(RenderSystem.getModelViewMatrix());
            VRenderSystem.applyProjectionMatrix(RenderSystem.getProjectionMatrix());
            VRenderSystem.calculateMVP();
            // GL_TRIANGLES
            VRenderSystem.setPrimitiveTopologyGL(GL11.GL_TRIANGLES);
            renderer.bindGraphicsPipeline(pipeline);
            VRenderSystem.setGuiRenderPass(false);
            VTextureSelector.bindCurrentWorldLightTexture();
            VTextureSelector.bindShaderTextures(pipeline);
            renderer.uploadAndBindUBOs(pipeline);
            ByteBuffer pushData = drawData.writeToThreadLocal();
            long pushStart = System.nanoTime();
            renderer.pushConstantsExplicit(pipeline, pushData);
            long pushNs = System.nanoTime() - pushStart;
            CreateFallbackPerfProbe.pushConstantCommand();
            // The probe is armed just before the draw so that the upload which follows can be
            // attributed to this dynamic draw.
            CreateFallbackPerfProbe.armDynamicRawUpload();
            long drawStart = System.nanoTime();
            // Vertices are submitted as BLOCK-format quads; the drawer uploads snapshot.bytes()
            // for this single draw.
            Renderer.getDrawer().draw(snapshot.bytes(), VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.BLOCK, snapshot.vertexCount());
            long drawNs = System.nanoTime() - drawStart;
            CreateFallbackPerfProbe.dynamicDraw(snapshot.vertexCount(), snapshot.byteCount(), System.nanoTime() - start, preparationNs, snapshot.packingNanos(), pushNs, drawNs, System.identityHashCode(snapshot.geometryIdentity()));
            return accept(level);
        } catch (Throwable failure) {
            reportFailureOnce("Create dynamic object draw rejected; original fallback remains active", failure);
            if (productionPath) {
                CreateKineticOptimizationPolicy.tripCircuitBreaker(
                        "optimized water-wheel draw failure", failure);
            }
            return false;
        } finally {
            // Runs on every exit after the pre-checks, including early returns and successful
            // draws. A reset failure is logged and may trip the breaker, but it does not change
            // the value already chosen for return.
            try {
                if (RAW_GEOMETRY != null) RAW_GEOMETRY.reset(superBuffer);
            } catch (Throwable failure) {
                reportFailureOnce("Create dynamic object reset failed", failure);
                if (productionPath) {
                    CreateKineticOptimizationPolicy.tripCircuitBreaker(
                            "optimized water-wheel reset failure", failure);
                }
            }
            // Render state is only cleared when this call set it up, so early returns leave the
            // caller's state untouched.
            if (renderStateSet) {
                try {
                    RenderType.solid().clearRenderState();
                } catch (Throwable failure) {
                    reportFailureOnce("Create dynamic object render-state cleanup failed", failure);
                    if (productionPath) {
                        CreateKineticOptimizationPolicy.tripCircuitBreaker(
                                "optimized water-wheel render-state cleanup failure", failure);
                    }
                }
            }
        }
    }

    /** Counts an accepted draw on every path (single, persistent, batched) and the world it was drawn in. */
    private static boolean accept(ClientLevel level) {
        acceptedDraws++;
        // Only a change of identity hash counts as a new world: world A twice, then B, logs once
        // for A and once for B.
        int worldIdentity = System.identityHashCode(level);
        if (worldIdentity != lastActiveWorldIdentity) {
            lastActiveWorldIdentity = worldIdentity;
            activeWorldCount++;
            Initializer.LOGGER.info("CREATE_DYNAMIC_CONTRACT_WORLD_ACTIVE worldIdentity={} dimension={} activeWorldCount={} acceptedDraws={}",
                    worldIdentity, level.dimension().location(), activeWorldCount, acceptedDraws);
        }
        return true;
    }
    public static long acceptedDraws() { return acceptedDraws; }
    public static long staleRejectedDraws() { return staleRejectedDraws; }
    public static int activeWorldCount() { return activeWorldCount; }
    /**
     * Adds this class's counters to the persistent mesh cache's and the batch renderer's
     * statistics in one line, then logs the optimization probe's summary.
     */
    public static void logLifecycleCensus() {
        Initializer.LOGGER.info("CREATE_DYNAMIC_CONTRACT_CENSUS acceptedDraws={} staleRejectedDraws={} activeWorldCount={} meshLookups={} meshHits={} meshMisses={} meshUploadsStarted={} meshUploadsCompleted={} meshEntries={} meshGpuBytes={} meshEvictions={} meshBudgetBytes={} meshUploadFallbackFrames={} geometryPackCount={} geometryPackBytes={} geometryPackNanos={} instancesQueued={} instancesFlushed={} batchGroups={} instancedDraws={} singleFallbackDraws={} instanceBufferBytes={} instanceBufferPeakInstances={} instanceBufferOverflows={}",
                acceptedDraws, staleRejectedDraws, activeWorldCount,
                PERSISTENT_MESHES.lookups(), PERSISTENT_MESHES.hits(), PERSISTENT_MESHES.misses(),
                PERSISTENT_MESHES.uploadsStarted(), PERSISTENT_MESHES.uploadsCompleted(),
                PERSISTENT_MESHES.entryCount(), PERSISTENT_MESHES.gpuBytes(),
                PERSISTENT_MESHES.evictions(), PERSISTENT_MESHES.budgetBytes(),
                meshUploadFallbackFrames,
                geometryPackCount, geometryPackBytes, geometryPackNanos,
                CreateKineticBatchRenderer.instancesQueued(), CreateKineticBatchRenderer.instancesFlushed(),
                CreateKineticBatchRenderer.batchGroups(), CreateKineticBatchRenderer.instancedDraws(),
                CreateKineticBatchRenderer.singleFallbackDraws(),
                CreateKineticBatchRenderer.instanceBufferBytes(),
                CreateKineticBatchRenderer.instanceBufferPeakInstances(),
                CreateKineticBatchRenderer.instanceBufferOverflows());
        Initializer.LOGGER.info("CREATE_OPTIMIZATION_PERF {}", CreateOptimizationPerfProbe.census());
    }
    public static void onResourceReload(long generation) {
        // Later cache lookups pass the new generation, so meshes packed before the reload are no
        // longer reused.
        resourceGeneration = generation;
        PERSISTENT_MESHES.clearForResourceGeneration(generation);
        CreateKineticBatchRenderer.onResourceReload();
    }
    public static void onDeviceResourcesRecreated() {
        // Starts at 1, so the first recreation makes it 2. Meshes tied to the old device
        // generation are cleared and the batch renderer is told to rebuild.
        deviceGeneration++;
        PERSISTENT_MESHES.clearForDeviceGeneration(deviceGeneration);
        CreateKineticBatchRenderer.onDeviceResourcesRecreated();
    }
    public static void shutdownPersistentResources() {
        // Drops every cached mesh regardless of generation, then shuts the batch renderer down.
        PERSISTENT_MESHES.clear();
        CreateKineticBatchRenderer.shutdown();
    }

    private static void reportFailureOnce(String message, Throwable failure) {
        // One latch is shared by every message, so only the first failure of any kind is logged.
        // Later failures are silent even though they may still trip the breaker.
        if (!failureReported) {
            failureReported = true;
            Initializer.LOGGER.warn(message, failure);
        }
    }
}
