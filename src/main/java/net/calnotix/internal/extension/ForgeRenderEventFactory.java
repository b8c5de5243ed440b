/*
 * Builds the public RenderEvent values from Forge level and GUI callbacks and from the final
 * composite call. Each entry point gathers a FrameContext from the Minecraft client: the window
 * size, the loaded level, the player and, for level stages only, a copied camera. That context is
 * then wrapped with a stage, a pass type, the main render target and per-event capabilities. Level
 * stages are mapped in two steps, from Forge stage to name and from name to API stage, and an
 * unmapped Forge stage produces no event.
 */
package net.calnotix.internal.extension;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.calnotix.api.render.CameraInfo;
import net.calnotix.api.render.EntityInfo;
import net.calnotix.api.render.FrameContext;
import net.calnotix.api.render.RenderCapabilities;
import net.calnotix.api.render.RenderContext;
import net.calnotix.api.render.RenderEvent;
import net.calnotix.api.render.RenderPassType;
import net.calnotix.api.render.RenderStage;
import net.calnotix.api.render.RenderTarget;
import net.calnotix.api.render.RenderTargetInfo;
import net.calnotix.api.render.WindowSize;
import net.calnotix.api.render.WorldInfo;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Adapts Forge render-stage callbacks to immutable public render events. */
final class ForgeRenderEventFactory {
    private ForgeRenderEventFactory() {
    }

    static RenderEvent fromLevel(RenderLevelStageEvent event, long frameNumber) {
        RenderStage stage = mapLevelStage(event.getStage());
        // Forge stages outside the four mapped ones return null, and the caller then fires
        // nothing.
        if (stage == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = event.getCamera();
        // The rotation and the pose and projection matrices are copied so later changes Forge makes
        // to them cannot reach the published event.
        CameraInfo cameraInfo = new CameraInfo(
            camera.getPosition().x,
            camera.getPosition().y,
            camera.getPosition().z,
            camera.getXRot(),
            camera.getYRot(),
            new Quaternionf(camera.rotation()),
            new Matrix4f(event.getPoseStack().last().pose()),
            new Matrix4f(event.getProjectionMatrix())
        );
        FrameContext frame = frameContext(minecraft, frameNumber, event.getPartialTick(), Optional.of(cameraInfo));
        // Only level events report camera matrices.
        return event(stage, passType(stage), frame, true);
    }

    static RenderEvent fromGui(RenderGuiEvent event, RenderStage stage, long frameNumber) {
        Minecraft minecraft = Minecraft.getInstance();
        // GUI events carry no camera. Their stage comes from the caller, which is BEFORE_UI or
        // AFTER_UI in the bootstrap.
        FrameContext frame = frameContext(minecraft, frameNumber, event.getPartialTick(), Optional.empty());
        return event(stage, passType(stage), frame, false);
    }

    static RenderEvent fromFinalComposite(long frameNumber, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        FrameContext frame = frameContext(minecraft, frameNumber, partialTick, Optional.empty());
        // The composite event always pairs FINAL_COMPOSITE with the COMPOSITE pass.
        return event(RenderStage.FINAL_COMPOSITE, RenderPassType.COMPOSITE, frame, false);
    }

    private static RenderEvent event(RenderStage stage, RenderPassType passType, FrameContext frame, boolean hasCameraMatrices) {
        // Every event targets the main window-sized target, whatever its stage.
        RenderTarget target = new MainRenderTarget(frame.windowSize());
        // The capabilities cover only the current stage, camera matrices as the caller states,
        // world info when a level is loaded, and render target info in every case.
        RenderCapabilities capabilities = new ForgeRenderCapabilities(
            stage,
            hasCameraMatrices,
            frame.world().isPresent(),
            true
        );
        RenderContext context = new RenderContext(frame, stage, passType, target, capabilities);
        return new RenderEvent(context);
    }

    private static FrameContext frameContext(Minecraft minecraft, long frameNumber, float partialTick, Optional<CameraInfo> camera) {
        // With no level loaded, world stays empty and the capabilities built from this context
        // report no world info.
        WindowSize windowSize = new WindowSize(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        ClientLevel level = minecraft.level;
        // The dimension id is the ResourceLocation string in namespace:path form, such as
        // minecraft:overworld, paired with the level's game time.
        Optional<WorldInfo> world = level == null ? Optional.empty()
            : Optional.of(new ForgeWorldInfo(level.dimension().location().toString(), level.getGameTime()));
        // The player is empty whenever the client has no player entity.
        Optional<EntityInfo> player = minecraft.player == null ? Optional.empty()
            : Optional.of(ForgeEntityInfo.from(minecraft.player));
        return new ForgeFrameContext(frameNumber, partialTick, camera, windowSize, world, player);
    }

    /**
     * The switch has no default, so the compiler requires every RenderStage constant to be listed,
     * and each listed constant returns true.
     */
    static boolean supportsStage(RenderStage stage) {
        return switch (stage) {
            case BEFORE_WORLD, AFTER_WORLD, BEFORE_PARTICLES, AFTER_PARTICLES,
                BEFORE_UI, AFTER_UI, FINAL_COMPOSITE -> true;
        };
    }

    /** Maps a Forge level stage to an API render stage, or null if it has none. */
    static RenderStage mapLevelStage(RenderLevelStageEvent.Stage stage) {
        // Example: Forge AFTER_SKY maps by name to BEFORE_WORLD, AFTER_TRANSLUCENT_BLOCKS to
        // BEFORE_PARTICLES, AFTER_PARTICLES to AFTER_PARTICLES and AFTER_LEVEL to AFTER_WORLD.
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) return mapLevelStageName("AFTER_SKY");
        if (stage == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return mapLevelStageName("AFTER_TRANSLUCENT_BLOCKS");
        if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) return mapLevelStageName("AFTER_PARTICLES");
        if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) return mapLevelStageName("AFTER_LEVEL");
        return null;
    }

    /**
     * The literal is always the receiver of equals, so a null or unknown name falls through to
     * null without throwing.
     */
    static RenderStage mapLevelStageName(String stageName) {
        if ("AFTER_SKY".equals(stageName)) return RenderStage.BEFORE_WORLD;
        if ("AFTER_TRANSLUCENT_BLOCKS".equals(stageName)) return RenderStage.BEFORE_PARTICLES;
        if ("AFTER_PARTICLES".equals(stageName)) return RenderStage.AFTER_PARTICLES;
        if ("AFTER_LEVEL".equals(stageName)) return RenderStage.AFTER_WORLD;
        return null;
    }

    /**
     * The before and after stages of the same phase share one pass type.
     */
    private static RenderPassType passType(RenderStage stage) {
        return switch (stage) {
            case BEFORE_WORLD, AFTER_WORLD -> RenderPassType.WORLD;
            case BEFORE_PARTICLES, AFTER_PARTICLES -> RenderPassType.PARTICLES;
            case BEFORE_UI, AFTER_UI -> RenderPassType.UI;
            case FINAL_COMPOSITE -> RenderPassType.COMPOSITE;
        };
    }

    /**
     * Immutable frame snapshot; its Optionals are empty when the camera, level or player is
     * absent.
     */
    private record ForgeFrameContext(
        long frameNumber,
        float partialTick,
        Optional<CameraInfo> camera,
        WindowSize windowSize,
        Optional<WorldInfo> world,
        Optional<EntityInfo> player
    ) implements FrameContext {
    }

    private record ForgeWorldInfo(String dimensionId, long gameTime) implements WorldInfo {
    }

    private record ForgeEntityInfo(UUID id, String typeId, double x, double y, double z, boolean alive) implements EntityInfo {
        private static ForgeEntityInfo from(Entity entity) {
            // A null registry key gives the type id "unknown"; otherwise the id is the key's
            // namespace:path string.
            ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return new ForgeEntityInfo(
                entity.getUUID(),
                type == null ? "unknown" : type.toString(),
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                entity.isAlive()
            );
        }
    }

    private record MainRenderTarget(WindowSize windowSize) implements RenderTarget {
        @Override
        public String id() {
            // Fixed id of the single target that these events expose.
            return "main";
        }

        @Override
        public RenderTargetInfo info() {
            // The format is not known here; a single sample is reported.
            return new RenderTargetInfo(windowSize.width(), windowSize.height(), "unknown", 1);
        }
    }

    private record ForgeRenderCapabilities(
        RenderStage currentStage,
        boolean cameraMatrices,
        boolean worldInfo,
        boolean renderTargetInfo
    ) implements RenderCapabilities {
        /**
         * Unlike the static supportsStage, an instance reports only the stage its event was built
         * for.
         */
        @Override public boolean supportsStage(RenderStage stage) { return stage == currentStage; }
        @Override public boolean hasCameraMatrices() { return cameraMatrices; }
        @Override public boolean hasWorldInfo() { return worldInfo; }
        @Override public boolean hasRenderTargetInfo() { return renderTargetInfo; }
    }
}
