/*
 * Builds and holds the renderer's Vulkan graphics pipelines in static fields that init fills and
 * destroyPipelines releases. init sets the terrain vertex format first, builds the fixed set,
 * installs the default terrain selector, and then sets the default terrain builder. Each pipeline
 * is read from a JSON shader config under a root path, and all of its uniform buffers are switched
 * to the global buffer. The two Create pipelines are optional; if their build fails they stay
 * null, and their getters return that null.
 */
package net.calnotix.render;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.calnotix.Initializer;
import net.calnotix.compat.create.CreateDynamicObjectContract;
import net.calnotix.compat.create.CreateKineticBatchRenderer;
import net.calnotix.compat.create.CreateKineticOptimizationPolicy;
import net.calnotix.render.chunk.build.thread.ThreadBuilderPack;
import net.calnotix.render.shader.ShaderLoadUtil;
import net.calnotix.render.vertex.CustomVertexFormat;
import net.calnotix.render.vertex.TerrainRenderType;
import net.calnotix.vulkan.memory.buffer.StorageBuffer;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.shader.Pipeline;
import net.calnotix.vulkan.shader.descriptor.UBO;

import static org.lwjgl.vulkan.VK10.VK_SHADER_STAGE_VERTEX_BIT;

public abstract class PipelineManager {

    /**
     * Vertex layout the two terrain pipelines are built with. It is read only inside
     * createBasicPipelines, so changing it after init does not rebuild them.
     */
    public static VertexFormat terrainVertexFormat;

    static GraphicsPipeline terrainShader;
    static GraphicsPipeline terrainShaderEarlyZ;

    static GraphicsPipeline fastBlitPipeline;
    static GraphicsPipeline cloudsPipeline;

    static GraphicsPipeline positionPipeline;
    static GraphicsPipeline positionTexPipeline;
    static GraphicsPipeline positionColorPipeline;
    static GraphicsPipeline positionColorNormalPipeline;
    static GraphicsPipeline positionColorLightmapPipeline;
    static GraphicsPipeline positionTexColorPipeline;

    static GraphicsPipeline positionColorTexPipeline;
    static GraphicsPipeline positionColorTexLightmapPipeline;
    static GraphicsPipeline positionTexLightmapColorPipeline;

    static GraphicsPipeline positionTexColorNormalPipeline;
    static GraphicsPipeline particlePipeline;
    /**
     * Null when the Create side does not ask for them, when their build failed, or after
     * destroyPipelines.
     */
    static GraphicsPipeline createKineticDynamicPipeline;
    static GraphicsPipeline createKineticBatchedPipeline;

    /**
     * Picks the terrain pipeline for each render type. It stays null until setDefaultShader or
     * setShaderGetter runs, so getTerrainShader must not be called before then.
     */
    private static Function<TerrainRenderType, GraphicsPipeline> shaderGetter;

    public static void setTerrainVertexFormat(VertexFormat format) {
        PipelineManager.terrainVertexFormat = format;
    }

    public static void init() {
        // This must come first, because createBasicPipelines reads terrainVertexFormat for the two
        // terrain pipelines.
        setTerrainVertexFormat(CustomVertexFormat.COMPRESSED_TERRAIN);
        createBasicPipelines();

        setDefaultShader();

        ThreadBuilderPack.defaultTerrainBuilderConstructor();
    }

    public static void setDefaultShader() {
        // Translucent and water geometry gets terrain_earlyZ, and every other type gets the plain
        // terrain pipeline. A later setShaderGetter call replaces this choice for all following
        // getTerrainShader calls.
        PipelineManager.setShaderGetter(terrainRenderType ->
                terrainRenderType == TerrainRenderType.TRANSLUCENT || terrainRenderType == TerrainRenderType.WATER
                ? PipelineManager.terrainShaderEarlyZ : PipelineManager.terrainShader);
    }

    private static void createBasicPipelines() {
        terrainShaderEarlyZ = createPipeline("terrain_earlyZ", terrainVertexFormat);
        terrainShader = createPipeline("terrain", terrainVertexFormat);

        fastBlitPipeline = PipelineManager.createPipeline("blit", CustomVertexFormat.NONE);
        cloudsPipeline = PipelineManager.createPipeline("clouds", DefaultVertexFormat.POSITION_COLOR);

        positionPipeline = createCorePipeline("position", DefaultVertexFormat.POSITION);
        positionTexPipeline = createCorePipeline("position_tex", DefaultVertexFormat.POSITION_TEX);
        positionColorPipeline = PipelineManager.createCorePipeline("position_color", DefaultVertexFormat.POSITION_COLOR);
        // These load from the minecraft/core root rather than core, so they call the
        // three-argument createPipeline directly.
        positionColorNormalPipeline = PipelineManager.createPipeline("minecraft/core", "position_color_normal", DefaultVertexFormat.POSITION_COLOR_NORMAL);
        positionColorLightmapPipeline = PipelineManager.createCorePipeline("position_color_lightmap", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP);
        positionTexColorPipeline = PipelineManager.createCorePipeline("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);

        positionColorTexPipeline = createCorePipeline("position_color_tex", DefaultVertexFormat.POSITION_COLOR_TEX);
        positionColorTexLightmapPipeline = PipelineManager.createCorePipeline("position_color_tex_lightmap",
                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
        positionTexLightmapColorPipeline = PipelineManager.createCorePipeline("position_tex_lightmap_color",
                DefaultVertexFormat.POSITION_TEX_LIGHTMAP_COLOR);

        positionTexColorNormalPipeline = PipelineManager.createPipeline("minecraft/core", "position_tex_color_normal", DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL);
        particlePipeline = PipelineManager.createPipeline("minecraft/core", "particle", DefaultVertexFormat.PARTICLE);

        if (CreateDynamicObjectContract.shouldCreatePipeline()) {
            try {
                // Catching Throwable means any failure, errors included, leaves the renderer
                // running without this pipeline.
                createKineticDynamicPipeline = PipelineManager.createPipeline(
                        "basic", "create_kinetic_solid", DefaultVertexFormat.BLOCK);
                Initializer.LOGGER.info(
                        "CREATE_DYNAMIC_PIPELINE_READY identity={} layout={} pushSize={} pushFields={}",
                        System.identityHashCode(createKineticDynamicPipeline),
                        createKineticDynamicPipeline.getLayout(),
                        createKineticDynamicPipeline.getPushConstants().getSize(),
                        createKineticDynamicPipeline.getPushConstants().getUniforms().size());
            } catch (Throwable throwable) {
                // The failure can happen after the assignment, for example while reading the
                // layout or push constants for the log. Resetting to null keeps the getter from
                // handing out that pipeline.
                createKineticDynamicPipeline = null;
                Initializer.LOGGER.warn(
                        "Create dynamic proof pipeline failed; Create fallback remains active",
                        throwable);
                // With the production optimisation on, a failure also trips the circuit breaker;
                // otherwise only the warning is logged.
                if (CreateDynamicObjectContract.productionOptimizationEnabled()) {
                    CreateKineticOptimizationPolicy.tripCircuitBreaker(
                            "Create production pipeline creation failure", throwable);
                }
            }
        }

        if (CreateKineticBatchRenderer.shouldCreatePipeline()) {
            try {
                // Instance storage must exist before the build, because
                // createBatchedCreatePipeline binds CreateKineticBatchRenderer.instanceBuffer(). A
                // false result is thrown so that it takes the same cleanup path as a build
                // failure.
                if (!CreateKineticBatchRenderer.initializeResources()) {
                    throw new IllegalStateException("Create instance storage unavailable");
                }
                createKineticBatchedPipeline = createBatchedCreatePipeline();
                // The binding 4 and stride 96 in this message are literals, not read back from the
                // pipeline. The 4 matches the storage binding used in createBatchedCreatePipeline.
                Initializer.LOGGER.info(
                        "CREATE_BATCH_PIPELINE_READY identity={} layout={} instanceBinding={} stride={}",
                        System.identityHashCode(createKineticBatchedPipeline),
                        createKineticBatchedPipeline.getLayout(),
                        4,
                        96);
            } catch (Throwable throwable) {
                createKineticBatchedPipeline = null;
                // Releases what initializeResources set up, since it may have succeeded before the
                // build threw.
                CreateKineticBatchRenderer.shutdown();
                Initializer.LOGGER.warn(
                        "Create batched proof pipeline failed; single/fallback path remains active",
                        throwable);
                if (CreateDynamicObjectContract.productionOptimizationEnabled()) {
                    CreateKineticOptimizationPolicy.tripCircuitBreaker(
                            "Create production batch pipeline creation failure", throwable);
                }
            }
        }
    }

    /**
     * Same steps as the three-argument createPipeline, using the create_kinetic_solid_batched
     * config under the basic root. It also adds the Create instance buffer as a vertex-stage
     * storage buffer at binding 4, after the JSON bindings are parsed and before the shaders load.
     */
    private static GraphicsPipeline createBatchedCreatePipeline() {
        String shaderConfigName = "create_kinetic_solid_batched";
        Pipeline.Builder pipelineBuilder = new Pipeline.Builder(
                DefaultVertexFormat.BLOCK, shaderConfigName);
        String shaderPath = ShaderLoadUtil.resolveShaderPath("basic");
        JsonObject jsonObject = ShaderLoadUtil.getJsonConfig(shaderPath, shaderConfigName);
        pipelineBuilder.parseBindings(jsonObject);
        pipelineBuilder.addStorageBuffer(
                4,
                VK_SHADER_STAGE_VERTEX_BIT,
                CreateKineticBatchRenderer.instanceBuffer());
        ShaderLoadUtil.loadShaders(pipelineBuilder, jsonObject, shaderConfigName, shaderPath);

        GraphicsPipeline pipeline = pipelineBuilder.createGraphicsPipeline();
        for (UBO ubo : pipeline.getBuffers()) {
            ubo.setUseGlobalBuffer(true);
        }
        return pipeline;
    }

    /**
     * Builds the overlay_2d pipeline from the core root, with the caller's instance buffer as a
     * vertex-stage storage buffer at binding 4. No field here keeps the result, so
     * destroyPipelines never cleans it up and the caller owns it.
     */
    public static GraphicsPipeline createOverlayPipeline(StorageBuffer instanceBuffer) {
        String shaderConfigName = "overlay_2d";
        Pipeline.Builder pipelineBuilder = new Pipeline.Builder(
                DefaultVertexFormat.POSITION_COLOR_TEX, shaderConfigName);
        String shaderPath = ShaderLoadUtil.resolveShaderPath("core");
        JsonObject jsonObject = ShaderLoadUtil.getJsonConfig(shaderPath, shaderConfigName);
        pipelineBuilder.parseBindings(jsonObject);
        pipelineBuilder.addStorageBuffer(4, VK_SHADER_STAGE_VERTEX_BIT, instanceBuffer);
        ShaderLoadUtil.loadShaders(pipelineBuilder, jsonObject, shaderConfigName, shaderPath);

        GraphicsPipeline pipeline = pipelineBuilder.createGraphicsPipeline();
        for (UBO ubo : pipeline.getBuffers()) {
            ubo.setUseGlobalBuffer(true);
        }
        return pipeline;
    }

    private static GraphicsPipeline createPipeline(String name, VertexFormat vertexFormat) {
        return PipelineManager.createPipeline("basic", name, vertexFormat);
    }

    private static GraphicsPipeline createCorePipeline(String name, VertexFormat vertexFormat) {
        return PipelineManager.createPipeline("core", name, vertexFormat);
    }

    /**
     * Resolves the root to a shader directory, reads the JSON config named by name, takes the
     * descriptor bindings from it, loads the shaders and builds the pipeline. The name is both the
     * pipeline name and the config key; for example, createCorePipeline("position", POSITION)
     * reads the position config under the core root.
     */
    private static GraphicsPipeline createPipeline(String shaderRootPath, String name, VertexFormat vertexFormat) {
        Pipeline.Builder pipelineBuilder = new Pipeline.Builder(vertexFormat, name);

        String shaderPath = ShaderLoadUtil.resolveShaderPath(shaderRootPath);
        JsonObject jsonObject = ShaderLoadUtil.getJsonConfig(shaderPath, name);

        pipelineBuilder.parseBindings(jsonObject);
        ShaderLoadUtil.loadShaders(pipelineBuilder, jsonObject, name, shaderPath);

        GraphicsPipeline pipeline = pipelineBuilder.createGraphicsPipeline();

        for (UBO ubo : pipeline.getBuffers()) {
            ubo.setUseGlobalBuffer(true);
        }

        return pipeline;
    }

    public static GraphicsPipeline getTerrainShader(TerrainRenderType terrainRenderType) {
        return shaderGetter.apply(terrainRenderType);
    }

    public static void setShaderGetter(Function<TerrainRenderType, GraphicsPipeline> consumer) {
        PipelineManager.shaderGetter = consumer;
    }

    /**
     * The render type is ignored. The direct getter always returns the plain terrain pipeline and
     * the indirect getter the earlyZ one, whatever shaderGetter holds.
     */
    public static GraphicsPipeline getTerrainDirectShader(RenderType renderType) {
        return PipelineManager.terrainShader;
    }

    public static GraphicsPipeline getTerrainIndirectShader(RenderType renderType) {
        return PipelineManager.terrainShaderEarlyZ;
    }

    public static GraphicsPipeline getFastBlitPipeline() {
        return fastBlitPipeline;
    }

    public static GraphicsPipeline getCloudsPipeline() {
        return cloudsPipeline;
    }

    public static GraphicsPipeline getCreateKineticDynamicPipeline() {
        return createKineticDynamicPipeline;
    }

    public static GraphicsPipeline getCreateKineticBatchedPipeline() {
        return createKineticBatchedPipeline;
    }

    public static GraphicsPipeline getImmediatePipeline(VertexFormat format) {
        // Matches by reference against the DefaultVertexFormat constants, so an unlisted format,
        // or an equal layout held in a different instance, gets null. POSITION_COLOR maps to the
        // core position_color pipeline, not to cloudsPipeline, even though both use that format.
        if (format == DefaultVertexFormat.POSITION) return positionPipeline;
        else if (format == DefaultVertexFormat.POSITION_TEX) return positionTexPipeline;
        else if (format == DefaultVertexFormat.POSITION_COLOR) return positionColorPipeline;
        else if (format == DefaultVertexFormat.POSITION_COLOR_NORMAL) return positionColorNormalPipeline;
        else if (format == DefaultVertexFormat.POSITION_COLOR_LIGHTMAP) return positionColorLightmapPipeline;
        else if (format == DefaultVertexFormat.POSITION_TEX_COLOR) return positionTexColorPipeline;

        else if (format == DefaultVertexFormat.POSITION_COLOR_TEX) return positionColorTexPipeline;
        else if (format == DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP) return positionColorTexLightmapPipeline;
        else if (format == DefaultVertexFormat.POSITION_TEX_LIGHTMAP_COLOR) return positionTexLightmapColorPipeline;

        else if (format == DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL) return positionTexColorNormalPipeline;
        else if (format == DefaultVertexFormat.PARTICLE) return particlePipeline;

        return null;
    }

    /**
     * Call this only after init, because the fixed pipelines are dereferenced without null checks.
     */
    public static void destroyPipelines() {
        terrainShaderEarlyZ.cleanUp();
        terrainShader.cleanUp();

        fastBlitPipeline.cleanUp();
        cloudsPipeline.cleanUp();

        positionPipeline.cleanUp();
        positionTexPipeline.cleanUp();
        positionColorPipeline.cleanUp();
        positionColorNormalPipeline.cleanUp();
        positionColorLightmapPipeline.cleanUp();
        positionTexColorPipeline.cleanUp();

        positionColorTexPipeline.cleanUp();
        positionColorTexLightmapPipeline.cleanUp();
        positionTexLightmapColorPipeline.cleanUp();

        positionTexColorNormalPipeline.cleanUp();
        particlePipeline.cleanUp();

        // The Create pipelines may be null, so they are checked first. Nulling them after cleanup
        // makes their getters return null and stops a second call from cleaning them again.
        if (createKineticDynamicPipeline != null) {
            createKineticDynamicPipeline.cleanUp();
            createKineticDynamicPipeline = null;
        }
        if (createKineticBatchedPipeline != null) {
            createKineticBatchedPipeline.cleanUp();
            createKineticBatchedPipeline = null;
        }
    }
}
