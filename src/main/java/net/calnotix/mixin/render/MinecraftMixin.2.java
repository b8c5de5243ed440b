package net.calnotix.mixin.render;

import com.mojang.blaze3d.platform.NativeImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.calnotix.Initializer;
import net.calnotix.config.gui.VOptionScreen;
import net.calnotix.dev.LifecycleValidationHarness;
import net.calnotix.render.texture.SpriteUpdateUtil;
import net.calnotix.vulkan.Renderer;
import net.calnotix.vulkan.Vulkan;
import net.calnotix.vulkan.util.ScreenshotUtil;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    // Sprite uploads happen only on the last game tick run in this frame
    @Inject(at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;tick()V"), method = "runTick", locals = LocalCapture.CAPTURE_FAILHARD)
    private void redirectResourceTick(boolean advanceGameTime, CallbackInfo ci, long frameStartNanos, Runnable progressTask, int i, int j)    {
        // runTick runs the game tick at most 10 times per frame, so j counts 0..k-1. With i=3
        // uploads happen at j=2; with i=25, k=10 and uploads happen at j=9. CAPTURE_FAILHARD makes
        // a changed local layout in runTick fail loudly instead of binding the wrong ints.
        int k = Math.min(10, i);
        boolean doUpload = j == k - 1;
        SpriteUpdateUtil.setDoUpload(doUpload);
    }

    @Inject(method = "close", at = @At("HEAD"))
    public void close(CallbackInfo ci) {
        // Waits for the GPU to go idle before any teardown, so no Vulkan resource is destroyed
        // while queued work still uses it.
        Vulkan.waitIdle();
    }

    @Inject(method = "close", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/VirtualScreen;close()V"))
    public void close2(CallbackInfo ci) {
        // Runs just before VirtualScreen.close, after the HEAD wait has drained the GPU.
        Vulkan.cleanUp();
    }

    @Inject(method = "resizeDisplay", at = @At("HEAD"))
    public void onResolutionChanged(CallbackInfo ci) {
        // Only schedules the swapchain rebuild; the resize itself is applied later by the
        // Renderer.
        Renderer.scheduleSwapChainUpdate();
    }

    @Shadow public boolean noRender;
    @Shadow @Final public Options options;
    @Shadow @Final private LevelStorageSource levelSource;
    @Shadow public ClientLevel level;
    @Shadow public Screen screen;
    @Shadow @Nullable private Overlay overlay;

    @Shadow public LocalPlayer player;
    /**
     * Auto-load state: 0 means not attempted yet. Any other value stops further attempts; 2 means
     * a load or create was started and 4 means it gave up.
     */
    @Unique private int calnotix$devAutoLoadState = 0;
    @Unique private boolean calnotix$devAutoLoadLogged;
    @Unique private String calnotix$devAutoLoadRequestedWorld;
    @Unique private String calnotix$devAutoLoadActualWorld;
    @Unique private int calnotix$devAutoLoadReadyTicks;
    @Unique private boolean calnotix$devAutoOpenOptionsTriggered;
    @Unique private boolean calnotix$devAutoOpenOptionsLogged;
    @Unique private boolean calnotix$devAutoOpenCreateWorldTriggered;
    @Unique private int calnotix$devAutoOpenCreateWorldTicks;
    @Unique private boolean calnotix$devAutoOpenPauseTriggered;
    @Unique private boolean calnotix$devAutoOpenPauseLogged;
    @Unique private boolean calnotix$devAutoOpenVulkanOptionsTriggered;
    @Unique private boolean calnotix$devAutoOpenVulkanOptionsLogged;
    @Unique private boolean calnotix$devAutoOpenInventoryTriggered;
    @Unique private boolean calnotix$devAutoOpenInventoryLogged;
    @Unique private int calnotix$devAutoOpenOptionsTicks;
    @Unique private int calnotix$devAutoOpenPauseTicks;
    @Unique private int calnotix$devAutoOpenInventoryTicks;
    @Unique private boolean calnotix$devScreenCaptureLogged;
    @Unique private boolean calnotix$devScreenCaptureDone;
    @Unique private int calnotix$devScreenCaptureTicks;

    @Unique private LifecycleValidationHarness calnotix$lifecycleValidationHarness;

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoLoadDemoWorld(boolean renderLevel, CallbackInfo ci) {
        // Either validation flag forces auto-load on, even without the auto-load flag, since the
        // harness needs a world to run in.
        boolean lifecycleValidationEnabled = Boolean.getBoolean("calnotix.devLifecycleValidation")
                || Boolean.getBoolean("calnotix.devDimensionTransitionProbe");
        boolean devAutoLoadEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoLoadDemoWorld")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOLOAD_DEMO_WORLD"))
                || lifecycleValidationEnabled);

        // Logs the request only once per session, not on every runTick.
        if (devAutoLoadEnabled && !this.calnotix$devAutoLoadLogged) {
            this.calnotix$devAutoLoadLogged = true;
            Initializer.LOGGER.info("Dev auto-load requested for world {} via {} or {}", "Demo_World", "calnotix.devAutoLoadDemoWorld", "CALNOTIX_DEV_AUTOLOAD_DEMO_WORLD");
        }

        // Only acts once, and only from a menu with no world loaded.
        if (!devAutoLoadEnabled || this.calnotix$devAutoLoadState != 0 || this.level != null || this.screen == null || this.noRender) {
            return;
        }

        // Resetting on any other screen makes the delay count consecutive runTick calls on the
        // title screen.
        if (!(this.screen instanceof TitleScreen)) {
            this.calnotix$devAutoLoadReadyTicks = 0;
            return;
        }

        this.calnotix$devAutoLoadReadyTicks++;
        // Counts runTick calls, not game ticks; an unset or non-numeric property gives 40.
        int delayTicks = Integer.getInteger("calnotix.devAutoLoadDelayTicks", 40);
        if (this.calnotix$devAutoLoadReadyTicks < delayTicks) {
            return;
        }

        Initializer.LOGGER.info("Dev auto-load trigger reached on screen {} after stableTicks={} overlay={}", this.screen.getClass().getName(), this.calnotix$devAutoLoadReadyTicks, this.overlay != null);
        String worldId = this.calnotix$findAutoLoadWorldId();
        if (worldId == null) {
            Initializer.LOGGER.warn("Dev auto-load could not find an unlocked world slot after {} candidates", 8);
            this.calnotix$devAutoLoadState = 4;
            return;
        }

        this.calnotix$devAutoLoadState = 1;
        // An empty value means the world id was picked automatically.
        this.calnotix$devAutoLoadRequestedWorld = System.getProperty("calnotix.devAutoLoadWorld", "").trim();
        this.calnotix$devAutoLoadActualWorld = worldId;
        // An existing world is loaded. Otherwise a fresh demo world is created, unless a specific
        // name was asked for.
        if (this.levelSource.levelExists(worldId)) {
            this.calnotix$devAutoLoadState = 2;
            Initializer.LOGGER.info("Dev auto-load enabled, loading world requested={} actual={}", this.calnotix$devAutoLoadRequestedWorld.isEmpty() ? "<auto>" : this.calnotix$devAutoLoadRequestedWorld, worldId);
            this.createWorldOpenFlows().loadLevel(this.screen, worldId);
            return;
        }

        // A named world that does not exist is not silently replaced by a new one.
        if (!this.calnotix$devAutoLoadRequestedWorld.isEmpty()) {
            Initializer.LOGGER.warn("Dev auto-load requested existing world {} but it does not exist; aborting diagnostic auto-load", this.calnotix$devAutoLoadRequestedWorld);
            this.calnotix$devAutoLoadState = 4;
            return;
        }

        this.calnotix$devAutoLoadState = 2;
        Initializer.LOGGER.info("Dev auto-load enabled, creating demo world {}", worldId);
        // Uses the demo settings, options and normal dimensions for the new world.
        this.createWorldOpenFlows().createFreshLevel(worldId, MinecraftServer.DEMO_SETTINGS, WorldOptions.DEMO_OPTIONS, WorldPresets::createNormalWorldDimensions);
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$vanillaLifecycleValidation(boolean renderLevel, CallbackInfo ci) {
        boolean enabled = this.calnotix$devFeaturesEnabled()
                && (Boolean.getBoolean("calnotix.devLifecycleValidation")
                || Boolean.getBoolean("calnotix.devDimensionTransitionProbe"));
        if (!enabled) {
            return;
        }

        // Created lazily on first use and kept for the rest of the session.
        if (this.calnotix$lifecycleValidationHarness == null) {
            this.calnotix$lifecycleValidationHarness = new LifecycleValidationHarness((Minecraft) (Object) this);
        }

        this.calnotix$lifecycleValidationHarness.tick(this.overlay != null, this.noRender);
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenOptionsScreen(boolean renderLevel, CallbackInfo ci) {
        boolean devAutoOpenOptionsEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenOptionsScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_OPTIONS_SCREEN")));

        if (devAutoOpenOptionsEnabled && !this.calnotix$devAutoOpenOptionsLogged) {
            this.calnotix$devAutoOpenOptionsLogged = true;
            Initializer.LOGGER.info("Dev auto-open options requested via {} or {}", "calnotix.devAutoOpenOptionsScreen", "CALNOTIX_DEV_AUTOOPEN_OPTIONS_SCREEN");
        }

        if (!devAutoOpenOptionsEnabled || this.calnotix$devAutoOpenOptionsTriggered) {
            return;
        }

        // Counts only while a world is loaded; leaving the world restarts the delay.
        if (this.level == null || this.noRender) {
            this.calnotix$devAutoOpenOptionsTicks = 0;
            return;
        }

        this.calnotix$devAutoOpenOptionsTicks++;
        int delayTicks = Integer.getInteger("calnotix.devAutoOpenOptionsDelayTicks", 5);
        if (this.calnotix$devAutoOpenOptionsTicks < delayTicks) {
            return;
        }

        // Set before opening, so the screen opens at most once per session.
        this.calnotix$devAutoOpenOptionsTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening in-world options screen");
        // Pauses first and gives OptionsScreen a PauseScreen as parent, so leaving options returns
        // to the pause menu.
        this.pauseGame(false);
        this.setScreen(new OptionsScreen(new PauseScreen(true), this.options));
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenCreateWorldScreen(boolean renderLevel, CallbackInfo ci) {
        if (!Boolean.getBoolean("calnotix.devAutoOpenCreateWorldScreen") || this.calnotix$devAutoOpenCreateWorldTriggered) {
            return;
        }

        // Waits for 8 consecutive runTick calls on the title screen with no overlay, such as the
        // loading overlay.
        if (this.overlay != null || this.noRender || !(this.screen instanceof TitleScreen)) {
            this.calnotix$devAutoOpenCreateWorldTicks = 0;
            return;
        }

        this.calnotix$devAutoOpenCreateWorldTicks++;
        if (this.calnotix$devAutoOpenCreateWorldTicks < 8) {
            return;
        }

        this.calnotix$devAutoOpenCreateWorldTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening Create World screen");
        CreateWorldScreen.openFresh((Minecraft) (Object) this, this.screen);
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenPauseScreen(boolean renderLevel, CallbackInfo ci) {
        boolean devAutoOpenPauseEnabled = calnotix$devFeaturesEnabled()
                && Boolean.getBoolean("calnotix.devAutoOpenPauseScreen");

        if (devAutoOpenPauseEnabled && !this.calnotix$devAutoOpenPauseLogged) {
            this.calnotix$devAutoOpenPauseLogged = true;
            Initializer.LOGGER.info("Dev auto-open pause requested via {}", "calnotix.devAutoOpenPauseScreen");
        }

        if (!devAutoOpenPauseEnabled || this.calnotix$devAutoOpenPauseTriggered) {
            return;
        }

        // Opens only once a player is in the world and no other screen is shown.
        if (this.level == null || this.noRender || this.player == null || this.screen != null) {
            this.calnotix$devAutoOpenPauseTicks = 0;
            return;
        }

        this.calnotix$devAutoOpenPauseTicks++;
        int delayTicks = Integer.getInteger("calnotix.devAutoOpenOptionsDelayTicks", 5);
        if (this.calnotix$devAutoOpenPauseTicks < delayTicks) {
            return;
        }

        this.calnotix$devAutoOpenPauseTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening in-world pause screen");
        this.pauseGame(false);
        this.setScreen(new PauseScreen(true));
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenVulkanOptionsScreen(boolean renderLevel, CallbackInfo ci) {
        boolean devAutoOpenVulkanOptionsEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenVulkanOptionsScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_VULKAN_OPTIONS_SCREEN")));

        if (devAutoOpenVulkanOptionsEnabled && !this.calnotix$devAutoOpenVulkanOptionsLogged) {
            this.calnotix$devAutoOpenVulkanOptionsLogged = true;
            Initializer.LOGGER.info("Dev auto-open CalnoTix options requested via {} or {}", "calnotix.devAutoOpenVulkanOptionsScreen", "CALNOTIX_DEV_AUTOOPEN_VULKAN_OPTIONS_SCREEN");
        }

        if (!devAutoOpenVulkanOptionsEnabled || this.calnotix$devAutoOpenVulkanOptionsTriggered) {
            return;
        }

        // Fires whenever an OptionsScreen is shown, including one opened by the options auto-open
        // above. The VOptionScreen check keeps it from reopening itself.
        if (!(this.screen instanceof OptionsScreen optionsScreen) || this.screen instanceof VOptionScreen) {
            return;
        }

        this.calnotix$devAutoOpenVulkanOptionsTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening CalnoTix options screen");
        // The options screen is passed as parent, so going back returns to it.
        this.setScreen(new VOptionScreen(Component.translatable("options.video"), optionsScreen));
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$captureOpenScreen(boolean renderLevel, CallbackInfo ci) {
        boolean enabled = calnotix$devFeaturesEnabled() && Boolean.getBoolean("calnotix.devScreenCapture");
        if (!enabled || this.calnotix$devScreenCaptureDone) {
            return;
        }

        if (!this.calnotix$devScreenCaptureLogged) {
            this.calnotix$devScreenCaptureLogged = true;
            Initializer.LOGGER.info("Dev screen capture requested via {}", "calnotix.devScreenCapture");
        }

        if (this.screen == null || this.noRender || this.overlay != null) {
            this.calnotix$devScreenCaptureTicks = 0;
            return;
        }

        String target = System.getProperty("calnotix.devScreenCaptureTarget", "").trim();
        // The target may be a simple or fully qualified class name. An empty target captures
        // whatever screen is open.
        if (!target.isEmpty() && !this.screen.getClass().getSimpleName().equals(target) && !this.screen.getClass().getName().equals(target)) {
            this.calnotix$devScreenCaptureTicks = 0;
            return;
        }

        this.calnotix$devScreenCaptureTicks++;
        // The capture runs after 20 consecutive qualifying runTick calls; any change of screen or
        // overlay restarts the count.
        if (this.calnotix$devScreenCaptureTicks < 20) {
            return;
        }

        // A relative directory resolves against the process working directory.
        Path outputDir = Path.of(System.getProperty("calnotix.devScreenCaptureDir", "run/screen-capture"));
        String fallbackName = this.screen.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        // By default the file is named after the screen class in lower case, e.g. TitleScreen
        // gives titlescreen.png.
        String fileName = System.getProperty("calnotix.devScreenCaptureName", fallbackName);
        try {
            Files.createDirectories(outputDir);
            Path file = outputDir.resolve(fileName + ".png");
            String source = System.getProperty("calnotix.devScreenCaptureSource", "main").trim();
            if ("swapchain".equalsIgnoreCase(source)) {
                return;
            }
            // try-with-resources closes the NativeImage and frees its native memory even if
            // writing fails.
            try (NativeImage image = "swapchain".equalsIgnoreCase(source)
                    ? ScreenshotUtil.takeScreenshot(Renderer.getInstance().getSwapChain())
                    : ScreenshotUtil.takeScreenshot(((Minecraft) (Object) this).getMainRenderTarget())) {
                image.writeToFile(file);
            }
            Initializer.LOGGER.info("Dev screen capture file={} screen={} source={}", file, this.screen.getClass().getName(), source.isBlank() ? "main" : source);
        } catch (Exception exception) {
            Initializer.LOGGER.warn("Dev screen capture failed", exception);
        }

        this.calnotix$devScreenCaptureDone = true;
        // stop() is called before System.exit so the client's own shutdown runs first.
        if (Boolean.getBoolean("calnotix.devScreenCaptureExit")) {
            ((Minecraft) (Object) this).stop();
            System.exit(0);
        }
    }

    @Inject(method = "runTick", at = @At("TAIL"))
    private void calnotix$autoOpenInventoryScreen(boolean renderLevel, CallbackInfo ci) {
        boolean devAutoOpenInventoryEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenInventoryScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_INVENTORY_SCREEN")));
        boolean devAutoOpenCreativeInventoryEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenCreativeInventoryScreen")
                || Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN")));

        if (devAutoOpenInventoryEnabled && !this.calnotix$devAutoOpenInventoryLogged) {
            this.calnotix$devAutoOpenInventoryLogged = true;
            Initializer.LOGGER.info("Dev auto-open inventory requested via {} or {}", "calnotix.devAutoOpenInventoryScreen", "CALNOTIX_DEV_AUTOOPEN_INVENTORY_SCREEN");
        }

        // When the creative-inventory flag is set, this survival inventory auto-open stays off.
        if (!devAutoOpenInventoryEnabled || devAutoOpenCreativeInventoryEnabled || this.calnotix$devAutoOpenInventoryTriggered) {
            return;
        }

        if (this.level == null || this.noRender || this.player == null) {
            this.calnotix$devAutoOpenInventoryTicks = 0;
            return;
        }

        // A pause screen is closed rather than waited out, and the delay restarts after it.
        if (this.screen instanceof PauseScreen) {
            this.setScreen(null);
            this.calnotix$devAutoOpenInventoryTicks = 0;
            return;
        }

        if (this.screen != null) {
            this.calnotix$devAutoOpenInventoryTicks = 0;
            return;
        }

        this.calnotix$devAutoOpenInventoryTicks++;
        // Opens after 12 consecutive runTick calls in a world with no screen open.
        if (this.calnotix$devAutoOpenInventoryTicks < 12) {
            return;
        }

        this.calnotix$devAutoOpenInventoryTriggered = true;
        Initializer.LOGGER.info("Dev auto-open enabled, opening inventory screen");
        this.setScreen(new InventoryScreen(this.player));
    }

}
