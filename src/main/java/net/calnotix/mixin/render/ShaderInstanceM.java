/*
 * Gives each vanilla shader instance a Vulkan graphics pipeline and replaces its binding and
 * teardown with Vulkan-side work. When construction finishes, it builds the pipeline from a
 * bundled config or by converting the shader's GLSL sources, and it connects each pipeline uniform
 * to the buffer of the vanilla Uniform with the same name. After that, apply() fills those vanilla
 * uniforms from RenderSystem state and assigns sampler textures to slots, so the pipeline reads
 * current values when it draws. close() schedules cleanup of the pipeline and closes the uniforms.
 * getPipeline() exposes the pipeline through ShaderMixed and returns null if every compile attempt
 * failed.
 */
package net.calnotix.mixin.render;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.GsonHelper;
import net.calnotix.dev.PerformanceProbe;
import net.calnotix.interfaces.ShaderMixed;
import net.calnotix.render.shader.ShaderLoadUtil;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.shader.GraphicsPipeline;
import net.calnotix.vulkan.shader.Pipeline;
import net.calnotix.vulkan.shader.descriptor.UBO;
import net.calnotix.vulkan.shader.parser.GlslConverter;
import net.calnotix.vulkan.texture.VTextureSelector;
import net.calnotix.vulkan.util.MappedBuffer;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceM implements ShaderMixed {
    /**
     * Shader paths, without namespace or extension, that try the bundled pipeline before the
     * resource-provided sources. For example, "rendertype_text" goes bundled-first, and a path not
     * listed here, such as "position_color", tries legacy conversion first.
     */
    @Unique
    private static final Set<String> CALNOTIX$PREFER_BUNDLED_SHADERS = Set.of(
            "rendertype_entity_alpha",
            "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull",
            "rendertype_entity_cutout_no_cull_z_offset",
            "rendertype_entity_decal",
            "rendertype_entity_no_outline",
            "rendertype_entity_shadow",
            "rendertype_entity_smooth_cutout",
            "rendertype_entity_solid",
            "rendertype_entity_translucent",
            "rendertype_entity_translucent_cull",
            "rendertype_entity_translucent_emissive",
            "rendertype_armor_entity_glint",
            "rendertype_armor_glint",
            "rendertype_entity_glint",
            "rendertype_entity_glint_direct",
            "rendertype_glint",
            "rendertype_glint_direct",
            "rendertype_glint_translucent",
            "rendertype_leash",
            "rendertype_lines",
            "rendertype_text",
            "rendertype_text_background",
            "rendertype_text_background_see_through",
            "rendertype_text_intensity",
            "rendertype_text_intensity_see_through",
            "rendertype_text_see_through",
            "rendertype_translucent_moving_block"
    );

    @Unique
    private static final Logger CALNOTIX$LOGGER = LogUtils.getLogger();

    /**
     * Fog start and end used during the GUI pass. Both sit far beyond any drawn distance, so GUI
     * geometry gets no fog, and the end stays just above the start so the two never coincide.
     */
    @Unique
    private static final float CALNOTIX$GUI_NO_FOG_START = 1.0E6f;

    @Unique
    private static final float CALNOTIX$GUI_NO_FOG_END = 1.000001E6f;

    /**
     * Vanilla state read by this mixin: uniforms by name, samplers by name in declaration order,
     * and the format and blend mode given at construction.
     */
    @Shadow @Final private Map<String, Uniform> uniformMap;
    @Shadow @Final private Map<String, Object> samplerMap;
    @Shadow @Final private List<String> samplerNames;
    @Shadow @Final private String name;
    @Shadow @Final private VertexFormat vertexFormat;
    @Shadow @Final private BlendMode blend;

    /**
     * Standard uniforms that the vanilla constructor resolves. Any of them is null when the shader
     * does not declare it, so apply() sets only those that are present.
     */
    @Shadow @Final @Nullable public Uniform MODEL_VIEW_MATRIX;
    @Shadow @Final @Nullable public Uniform PROJECTION_MATRIX;
    @Shadow @Final @Nullable public Uniform INVERSE_VIEW_ROTATION_MATRIX;
    @Shadow @Final @Nullable public Uniform TEXTURE_MATRIX;
    @Shadow @Final @Nullable public Uniform SCREEN_SIZE;
    @Shadow @Final @Nullable public Uniform COLOR_MODULATOR;
    @Shadow @Final @Nullable public Uniform LIGHT0_DIRECTION;
    @Shadow @Final @Nullable public Uniform LIGHT1_DIRECTION;
    @Shadow @Final @Nullable public Uniform GLINT_ALPHA;
    @Shadow @Final @Nullable public Uniform FOG_START;
    @Shadow @Final @Nullable public Uniform FOG_END;
    @Shadow @Final @Nullable public Uniform FOG_COLOR;
    @Shadow @Final @Nullable public Uniform FOG_SHAPE;
    @Shadow @Final @Nullable public Uniform LINE_WIDTH;
    @Shadow @Final @Nullable public Uniform GAME_TIME;
    @Shadow @Final @Nullable public Uniform CHUNK_OFFSET;

    /**
     * Stays null if no compile path succeeds; it is also set back to null by close().
     */
    @Unique
    private GraphicsPipeline calnotix$pipeline;

    /**
     * True only when the pipeline came from converted resource-provided GLSL, and false for
     * bundled pipelines or when none was built.
     */
    @Unique
    private boolean calnotix$isLegacy;

    @Inject(method = "<init>(Lnet/minecraft/server/packs/resources/ResourceProvider;Lnet/minecraft/resources/ResourceLocation;Lcom/mojang/blaze3d/vertex/VertexFormat;)V", at = @At("RETURN"))
    private void calnotix$createPipeline(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat, CallbackInfo ci) {
        // Runs after the vanilla constructor, so uniformMap and vertexFormat are already populated
        // for the supplier wiring below.
        this.calnotix$pipeline = null;
        this.calnotix$isLegacy = false;

        String shaderPath = shaderLocation.getPath();
        boolean preferBundled = CALNOTIX$PREFER_BUNDLED_SHADERS.contains(shaderPath);
        // First choice for listed shaders, used only when a bundled JSON config actually exists. A
        // compile failure is logged and falls through to the legacy path.
        if (preferBundled && calnotix$hasBundledPipeline(shaderPath)) {
            try {
                this.calnotix$pipeline = calnotix$compileBundledPipeline(shaderPath);
                this.calnotix$isLegacy = false;
                return;
            } catch (Exception exception) {
                CALNOTIX$LOGGER.error("Failed to compile bundled Vulkan pipeline for shader {}", shaderLocation, exception);
                this.calnotix$pipeline = null;
            }
        }

        try {
            // Converts the shader's own JSON and GLSL through the resource provider. A null result
            // also falls through to the bundled attempt below.
            this.calnotix$pipeline = calnotix$compileLegacyPipeline(resourceProvider, shaderLocation);
            this.calnotix$isLegacy = this.calnotix$pipeline != null;
            if (this.calnotix$pipeline != null) {
                return;
            }
        } catch (Exception exception) {
            // IOExceptions from missing resources, conversion errors and unsupported uniform types
            // all end here.
            CALNOTIX$LOGGER.warn("Falling back to bundled Vulkan pipeline for shader {}", shaderLocation, exception);
            this.calnotix$pipeline = null;
            this.calnotix$isLegacy = false;
        }

        // Last resort for any shader that has a bundled config, including a preferred one whose
        // first bundled attempt failed. If this also fails, the pipeline stays null.
        if (calnotix$hasBundledPipeline(shaderPath)) {
            try {
                this.calnotix$pipeline = calnotix$compileBundledPipeline(shaderPath);
                this.calnotix$isLegacy = false;
            } catch (Exception exception) {
                CALNOTIX$LOGGER.error("Failed to compile bundled Vulkan pipeline for shader {}", shaderLocation, exception);
            }
        }
    }

    @Override
    public GraphicsPipeline getPipeline() {
        return this.calnotix$pipeline;
    }

    @Overwrite
    public void apply() {
        RenderSystem.assertOnRenderThread();
        this.blend.apply();

        // Samplers whose texture id resolves to -1 are skipped, which leaves their slot untouched.
        // For example, the third sampler with no named slot in VTextureSelector (index -1) binds
        // to slot 2.
        for (int i = 0; i < this.samplerNames.size(); ++i) {
            String samplerName = this.samplerNames.get(i);
            Object sampler = this.samplerMap.get(samplerName);
            int textureId = calnotix$getSamplerTextureId(sampler);
            if (textureId != -1) {
                int textureSlot = VTextureSelector.getTextureIdx(samplerName);
                RenderSystem.setShaderTexture(textureSlot >= 0 ? textureSlot : i, textureId);
            }
        }
        // Only the four matrix uploads are timed. The finally block stops the probe even if a
        // RenderSystem getter throws.
        long matrixTimerStart = PerformanceProbe.entityMatrixStart(this.name);
        try {
            if (this.MODEL_VIEW_MATRIX != null) {
                this.MODEL_VIEW_MATRIX.set(RenderSystem.getModelViewMatrix());
            }

            if (this.PROJECTION_MATRIX != null) {
                this.PROJECTION_MATRIX.set(RenderSystem.getProjectionMatrix());
            }

            if (this.INVERSE_VIEW_ROTATION_MATRIX != null) {
                this.INVERSE_VIEW_ROTATION_MATRIX.set(RenderSystem.getInverseViewRotationMatrix());
            }

            if (this.TEXTURE_MATRIX != null) {
                this.TEXTURE_MATRIX.set(RenderSystem.getTextureMatrix());
            }
        } finally {
            PerformanceProbe.stop(PerformanceProbe.Cpu.ENTITY_MATRIX, matrixTimerStart);
        }

        // Uses the window's framebuffer width and height in pixels.
        if (this.SCREEN_SIZE != null) {
            Window window = Minecraft.getInstance().getWindow();
            this.SCREEN_SIZE.set((float) window.getWidth(), (float) window.getHeight());
        }

        if (this.COLOR_MODULATOR != null) {
            this.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        }

        // setupShaderLights writes both light direction uniforms, so one call covers the case
        // where either of them exists.
        if (this.LIGHT0_DIRECTION != null || this.LIGHT1_DIRECTION != null) {
            RenderSystem.setupShaderLights((ShaderInstance) (Object) this);
        }

        if (this.GLINT_ALPHA != null) {
            this.GLINT_ALPHA.set(RenderSystem.getShaderGlintAlpha());
        }

        // In the GUI pass, the fog start and end are replaced by the far-off constants, while fog
        // color and shape keep coming from RenderSystem.
        if (this.FOG_START != null) {
            this.FOG_START.set(VRenderSystem.isGuiRenderPass() ? CALNOTIX$GUI_NO_FOG_START : RenderSystem.getShaderFogStart());
        }

        if (this.FOG_END != null) {
            this.FOG_END.set(VRenderSystem.isGuiRenderPass() ? CALNOTIX$GUI_NO_FOG_END : RenderSystem.getShaderFogEnd());
        }

        if (this.FOG_COLOR != null) {
            this.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        }

        if (this.FOG_SHAPE != null) {
            this.FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());
        }

        if (this.LINE_WIDTH != null) {
            this.LINE_WIDTH.set(RenderSystem.getShaderLineWidth());
        }

        if (this.GAME_TIME != null) {
            this.GAME_TIME.set(RenderSystem.getShaderGameTime());
        }
    }

    @Unique
    private static int calnotix$getSamplerTextureId(Object sampler) {
        if (sampler instanceof RenderTarget renderTarget) {
            int textureId = renderTarget.getColorTextureId();
            return textureId > 0 ? textureId : -1;
        }

        if (sampler instanceof AbstractTexture abstractTexture) {
            int textureId = abstractTexture.getId();
            return textureId > 0 ? textureId : -1;
        }

        if (sampler instanceof Integer textureId) {
            return textureId > 0 ? textureId : -1;
        }

        return -1;
    }

    /**
     * The vanilla body is replaced with nothing, so no sampler or uniform state is reset after a
     * draw.
     */
    @Overwrite
    public void clear() {
    }

    /**
     * Clearing the pipeline field and uniformMap makes a repeated close() schedule no second
     * cleanup and close no uniform twice.
     */
    @Overwrite
    public void close() {
        if (this.calnotix$pipeline != null) {
            this.calnotix$pipeline.scheduleCleanUp();
            this.calnotix$pipeline = null;
        }

        for (Uniform uniform : this.uniformMap.values()) {
            uniform.close();
        }
        this.uniformMap.clear();
    }

    @Unique
    private GraphicsPipeline calnotix$compileLegacyPipeline(ResourceProvider resourceProvider, ResourceLocation shaderLocation) throws IOException {
        // Config path is "<namespace>:shaders/core/<path>.json". For example,
        // minecraft:rendertype_lines reads minecraft:shaders/core/rendertype_lines.json.
        ResourceLocation configLocation = ResourceLocation.tryBuild(shaderLocation.getNamespace(), "shaders/core/" + shaderLocation.getPath() + ".json");
        JsonObject jsonObject;
        try (Reader reader = resourceProvider.openAsReader(configLocation)) {
            jsonObject = GsonHelper.parse(reader);
        }

        String vertexName = GsonHelper.getAsString(jsonObject, "vertex");
        String fragmentName = GsonHelper.getAsString(jsonObject, "fragment");

        // The "vertex" and "fragment" values are resource names resolved by
        // calnotix$readShaderSource, and each gets its own extension.
        String vertexSource = calnotix$readShaderSource(resourceProvider, vertexName, ".vsh");
        String fragmentSource = calnotix$readShaderSource(resourceProvider, fragmentName, ".fsh");

        GlslConverter converter = new GlslConverter();
        // The converter takes both stages together and yields one UBO, the sampler list and the
        // rewritten sources, which all come from this single process call.
        converter.process(vertexSource, fragmentSource);

        UBO ubo = converter.getUBO();
        // Must run before the builder receives the UBO, so every uniform already has its supplier
        // when the pipeline is created.
        calnotix$setUniformSuppliers(ubo);

        // Legacy pipelines are named after the vanilla shader name, while bundled ones use the
        // shader path.
        Pipeline.Builder builder = new Pipeline.Builder(this.vertexFormat, this.name);
        builder.setUniforms(Collections.singletonList(ubo), converter.getSamplerList());
        builder.compileShaders(this.name, converter.getVshConverted(), converter.getFshConverted());
        return builder.createGraphicsPipeline();
    }

    @Unique
    private boolean calnotix$hasBundledPipeline(String shaderPath) {
        // Bundled configs live under the "minecraft/core" directory resolved by ShaderLoadUtil,
        // whatever namespace the shader has.
        String path = ShaderLoadUtil.resolveShaderPath("minecraft/core");
        return ShaderLoadUtil.getJsonConfig(path, shaderPath) != null;
    }

    @Unique
    private GraphicsPipeline calnotix$compileBundledPipeline(String shaderPath) {
        String path = ShaderLoadUtil.resolveShaderPath("minecraft/core");
        JsonObject config = ShaderLoadUtil.getJsonConfig(path, shaderPath);
        if (config == null) {
            throw new IllegalStateException("Missing bundled shader config for " + shaderPath);
        }

        Pipeline.Builder builder = new Pipeline.Builder(this.vertexFormat, shaderPath);
        // Bundled pipelines look up uniform suppliers through this getter while bindings are
        // parsed. Unlike the legacy path, unmatched or unsupported uniforms yield null instead of
        // a warning or an exception.
        builder.setUniformSupplierGetter(this::calnotix$getUniformSupplier);
        builder.parseBindings(config);
        ShaderLoadUtil.loadShaders(builder, config, shaderPath, path);
        return builder.createGraphicsPipeline();
    }

    @Unique
    private Supplier<MappedBuffer> calnotix$getUniformSupplier(net.calnotix.vulkan.shader.layout.Uniform.Info info) {
        var vanillaUniform = this.uniformMap.get(info.name);
        if (vanillaUniform == null) {
            return null;
        }

        ByteBuffer byteBuffer;
        // Types up to 3 are read through the int buffer and types 4 to 10 through the float
        // buffer.
        if (vanillaUniform.getType() <= 3) {
            byteBuffer = MemoryUtil.memByteBuffer(vanillaUniform.getIntBuffer());
        } else if (vanillaUniform.getType() <= 10) {
            byteBuffer = MemoryUtil.memByteBuffer(vanillaUniform.getFloatBuffer());
        } else {
            return null;
        }

        MappedBuffer mappedBuffer = MappedBuffer.createFromBuffer(byteBuffer);
        return () -> mappedBuffer;
    }

    @Unique
    private void calnotix$setUniformSuppliers(UBO ubo) {
        // Same name and type matching as calnotix$getUniformSupplier, but here a missing vanilla
        // uniform is only logged and its supplier is left unset, and a type above 10 aborts the
        // legacy compile.
        for (net.calnotix.vulkan.shader.layout.Uniform uniform : ubo.getUniforms()) {
            var vanillaUniform = this.uniformMap.get(uniform.getName());
            if (vanillaUniform == null) {
                CALNOTIX$LOGGER.warn("Legacy shader {} missing vanilla uniform {}", this.name, uniform.getName());
                continue;
            }

            ByteBuffer byteBuffer;
            if (vanillaUniform.getType() <= 3) {
                byteBuffer = MemoryUtil.memByteBuffer(vanillaUniform.getIntBuffer());
            } else if (vanillaUniform.getType() <= 10) {
                byteBuffer = MemoryUtil.memByteBuffer(vanillaUniform.getFloatBuffer());
            } else {
                throw new IllegalStateException("Unsupported uniform type for " + uniform.getName());
            }

            MappedBuffer mappedBuffer = MappedBuffer.createFromBuffer(byteBuffer);
            uniform.setSupplier(() -> mappedBuffer);
        }
    }

    @Unique
    private String calnotix$readShaderSource(ResourceProvider resourceProvider, String shaderName, String extension) throws IOException {
        // A name without a namespace parses as "minecraft". For example, "rendertype_lines" with
        // ".vsh" opens minecraft:shaders/core/rendertype_lines.vsh, and a name that won't parse
        // becomes an IOException, which the constructor treats as a legacy failure.
        ResourceLocation shaderId = ResourceLocation.tryParse(shaderName);
        if (shaderId == null) {
            throw new IOException("Invalid shader resource location: " + shaderName);
        }

        ResourceLocation sourceLocation = ResourceLocation.tryBuild(shaderId.getNamespace(), "shaders/core/" + shaderId.getPath() + extension);
        try (Reader reader = resourceProvider.openAsReader(sourceLocation)) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            // Reads in 4096-char chunks until read returns -1. A zero-length read just appends
            // nothing and loops again.
            while ((read = reader.read(buffer)) >= 0) {
                builder.append(buffer, 0, read);
            }
            return builder.toString();
        }
    }
}
