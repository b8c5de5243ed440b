/*
 * Registers one probe extension on the singleton manager before any test runs. Its onInitialize
 * hooks three render stages, the world-render event and the resource-reload event, and each
 * appends what it receives to a static list. ExtensionBootstrap.initialize then installs the
 * listeners on the Forge bus. The first test posts level-stage and GUI events and checks how they
 * map to stages, along with the camera and the shared frame number. The second test runs the
 * reload listener from a mod-bus registration event twice and checks the generation counter.
 */
package net.calnotix.internal.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.vertex.PoseStack;
import net.calnotix.api.events.ResourceReloadEvent;
import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.extension.ExtensionMetadata;
import net.calnotix.api.extension.VulkanExtension;
import net.calnotix.api.render.RenderEvent;
import net.calnotix.api.render.RenderPassType;
import net.calnotix.api.render.RenderStage;
import net.calnotix.api.rendering.WorldRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the singleton the way Forge does: mod-bus and game-bus events posted to the installed listeners. */
class ExtensionBootstrapTest {
    /**
     * The lists are static because the extension registered in the static setup fills them;
     * renders is filled only by the first test and reloads only by the second.
     */
    private static final List<RenderEvent> renders = new ArrayList<>();
    private static final List<WorldRenderContext> worldRenders = new ArrayList<>();
    private static final List<ResourceReloadEvent> reloads = new ArrayList<>();

    @BeforeAll
    static void registerProbeExtension() throws Exception {
        ExtensionManagerImpl.INSTANCE.register(ExtensionMetadata.of("bootstrap.probe", "Probe", "1.0", "1.9"),
                new VulkanExtension() {
                    @Override
                    public void onInitialize(ExtensionContext context) {
                        context.render().registerStage(RenderStage.BEFORE_WORLD, renders::add);
                        context.render().registerStage(RenderStage.BEFORE_PARTICLES, renders::add);
                        context.render().registerStage(RenderStage.BEFORE_UI, renders::add);
                        context.events().worldRender().register(worldRenders::add);
                        context.events().resourceReload().register(reloads::add);
                    }
                });
        ExtensionBootstrap.initialize(Files.createTempDirectory("calnotix-config"));
    }

    @Test
    void levelAndGuiStagesReachRenderHooks() {
        Matrix4f projection = new Matrix4f().perspective(1.2f, 1.5f, 0.05f, 512f);
        Camera camera = new Camera();
        Minecraft.getInstance();
        // AFTER_SKY maps to BEFORE_WORLD, AFTER_TRANSLUCENT_BLOCKS to BEFORE_PARTICLES, and GUI
        // Pre to BEFORE_UI, as the order checked below shows.
        post(RenderLevelStageEvent.Stage.AFTER_SKY, projection, camera);
        post(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, projection, camera);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(Minecraft.getInstance().getWindow(), null, 0.25f));
        // The projection and the camera are changed after posting; the checks below expect the
        // recorded context to keep the values from posting time.
        projection.identity();
        camera.rotation().rotateY(1.0f);

        assertEquals(List.of(RenderStage.BEFORE_WORLD, RenderStage.BEFORE_PARTICLES, RenderStage.BEFORE_UI),
                renders.stream().map(RenderEvent::stage).toList());
        RenderEvent world = renders.get(0);
        assertEquals(RenderPassType.WORLD, world.context().passType());
        // A perspective matrix differs from identity, which shows that the recorded projection was
        // not reset by identity().
        assertNotEquals(new Matrix4f(), world.context().frame().camera().orElseThrow().projection());
        // A fresh Camera has the identity rotation, and the later rotateY must not show up here.
        assertEquals(new Quaternionf(), world.context().frame().camera().orElseThrow().rotation());
        // The GUI stage carries no camera.
        assertTrue(renders.get(2).context().frame().camera().isEmpty());
        long frame = world.context().frame().frameNumber();
        assertTrue(frame >= 1);
        // All three events fall in one frame, so they share one frame number.
        assertEquals(List.of(frame, frame, frame), renders.stream().map(e -> e.context().frame().frameNumber()).toList());
        // World-render stage ids are the Forge stage names, lower-cased under the minecraft
        // namespace.
        assertEquals(List.of("minecraft:after_sky", "minecraft:after_translucent_blocks"),
                worldRenders.stream().map(WorldRenderContext::stageId).toList());
    }

    @Test
    void reloadListenerCountsGenerations() {
        EventBus modBus = new EventBus();
        ExtensionBootstrap.registerModBusListeners(modBus);
        RegisterClientReloadListenersEvent event = new RegisterClientReloadListenersEvent();
        modBus.post(event);
        // The first listener on the event is the one that registerModBusListeners added.
        PreparableReloadListener listener = event.getListeners().get(0);
        reload(listener);
        reload(listener);

        assertEquals(2, reloads.size());
        // Each reload raises the generation by exactly one, starting from at least 1.
        assertEquals(reloads.get(0).generation() + 1, reloads.get(1).generation());
        assertTrue(reloads.get(0).generation() >= 1);
    }

    private static void post(RenderLevelStageEvent.Stage stage, Matrix4f projection, Camera camera) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), projection, 0, 0.5f, camera));
    }

    private static void reload(PreparableReloadListener listener) {
        ProfilerFiller profiler = new ProfilerFiller() {};
        // The barrier completes at once with its value, and both executors run tasks on the
        // calling thread, so join returns only after the whole reload has run.
        listener.reload(new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        }, Minecraft.getInstance().getResourceManager(), profiler, profiler, Runnable::run, Runnable::run).join();
    }
}
