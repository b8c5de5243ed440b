package net.calnotix.example;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.registries.RegisterEvent;
import net.calnotix.Initializer;
import net.calnotix.render.chunk.WorldRenderer;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.VRenderSystem;
import net.calnotix.vulkan.Vulkan;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Plays the host's part and no more: Forge loads the mods and posts its mod-bus events, Minecraft
 * runs the resource reload, brings the renderer up, draws a few frames and closes.
 * Argument: the game folder (default target/example-game).
 */
public final class ExampleHost {
    private static final int FRAMES = 3;

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        // Forge: the game folder, the mod list from each mod's mods.toml, mod construction.
        FMLPaths.loadAbsolutePaths(Path.of(args.length > 0 ? args[0] : "target/example-game"));
        URL exampleMod = Path.of("example/mod/META-INF/mods.toml").toUri().toURL();
        LoadingModList.load(List.of(ExampleHost.class.getResource("/META-INF/mods.toml"), exampleMod));
        EventBus modBus = new EventBus();
        new FMLJavaModLoadingContext(modBus).construct(Initializer.class);
        modBus.post(new RegisterEvent());
        RegisterClientReloadListenersEvent reloadListeners = new RegisterClientReloadListenersEvent();
        modBus.post(reloadListeners);

        // Minecraft: the window (no GL context: the renderer is Vulkan) and renderer come up, then
        // the level renderer, then the first resource reload runs.
        RenderSystem.initRenderThread();
        Minecraft minecraft = Minecraft.getInstance();
        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(),
                "CalnoTix example", 0L, 0L);
        VRenderSystem.setWindow(window);
        Vulkan.initVulkan();
        Renderer.initRenderer();
        WorldRenderer worldRenderer = WorldRenderer.init();
        for (PreparableReloadListener listener : reloadListeners.getListeners()) {
            listener.reload(CompletableFuture::completedFuture, minecraft.getResourceManager(),
                    InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();
        }

        for (int frame = 0; frame < FRAMES; frame++) {
            Renderer.getInstance().beginFrame();
            worldRenderer.setupRenderer();
            for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SKY,
                    RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), new Matrix4f(),
                        frame, 0.0F, new Camera()));
            }
            worldRenderer.renderBlockEntities(() -> { });
            GuiGraphics guiGraphics = new GuiGraphics();
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(minecraft.getWindow(), guiGraphics, 0.0F));
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.getWindow(), guiGraphics, 0.0F));
            Renderer.getInstance().endFrame();
        }

        // Minecraft.close: wait for the GPU, then tear the renderer down.
        Vulkan.waitIdle();
        Vulkan.cleanUp();
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }
}
