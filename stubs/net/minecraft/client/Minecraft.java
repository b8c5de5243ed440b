// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client;

import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.gui.Gui;
import java.util.concurrent.CompletableFuture;
import java.io.FileNotFoundException;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final Window window = new Window(854, 480);

    public Minecraft() {
        instance = this;
    }

    /** The running game; one is made on first use. */
    public static Minecraft getInstance() {
        // Minecraft's getInstance only returns the instance its constructor stored, which is null
        // before then.
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /** Closes the current screen and shows the new one at the window's GUI-scaled size. */
    public void setScreen(Screen guiScreen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    private final FontManager fontManager = new FontManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final RenderTarget mainRenderTarget = new MainTarget(854, 480);
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private Overlay overlay;

    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return this.connection;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public RenderBuffers renderBuffers() {
        return this.renderBuffers;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public RenderTarget getMainRenderTarget() {
        return this.mainRenderTarget;
    }

    public static final ResourceLocation DEFAULT_FONT = new ResourceLocation("minecraft", "default");
    private final Thread gameThread = Thread.currentThread();
    private final TextureManager textureManager = new TextureManager();
    /**
     * The resource packs are one folder, {@code <calnotix.resourceDir>/assets/<namespace>/<path>}
     * (default "resources"); anything else is missing.
     */
    private final ResourceManager resourceManager = location -> {
        java.nio.file.Path file = java.nio.file.Path.of(System.getProperty("calnotix.resourceDir", "resources"),
                "assets", location.getNamespace(), location.getPath());
        if (!java.nio.file.Files.isRegularFile(file)) {
            throw new FileNotFoundException(location.toString());
        }
        return java.nio.file.Files.newInputStream(file);
    };

    public boolean isSameThread() {
        return Thread.currentThread() == this.gameThread;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public MultiPlayerGameMode gameMode;
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final DebugRenderer debugRenderer = new DebugRenderer();
    private volatile boolean running = true;
    private boolean pause;

    public void pauseGame(boolean pauseOnly) {
        // Only sets a flag and ignores pauseOnly, unlike Minecraft, whose pauseGame opens a pause
        // screen.
        pause = true;
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        // Reloads nothing and is already complete, unlike Minecraft, which completes the future
        // only after the packs are reloaded.
        return CompletableFuture.completedFuture(null);
    }

    public void clearLevel(Screen nextScreen) {
        // Only drops the level, player and game mode before switching screens; Minecraft's
        // clearLevel also shuts down the integrated server and the connection.
        level = null;
        player = null;
        gameMode = null;
        setScreen(nextScreen);
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public void stop() {
        running = false;
    }

    public final MouseHandler mouseHandler = new MouseHandler();
}
