/*
 * Connects Forge client events to the extension registry in ExtensionManagerImpl.INSTANCE and
 * numbers the frames those events report. Setup and teardown go straight to the manager. The
 * manager's event hub receives installWorldRenderHook and installRenderHooks as Runnables, and
 * each installer adds its Forge listeners at most once. Level-stage, GUI and final-composite
 * callbacks build render events through ForgeRenderEventFactory and share one frame counter, which
 * the AFTER_SKY level stage advances. A resource reload listener registered on the mod bus numbers
 * each reload and reports it first to the Create compatibility contract and then to extensions.
 */
package net.calnotix.internal.extension;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.calnotix.api.events.ResourceReloadEvent;
import net.calnotix.api.overlay.OverlayStage;
import net.calnotix.api.render.RenderEvent;
import net.calnotix.api.render.RenderStage;
import net.calnotix.compat.create.CreateDynamicObjectContract;
import net.calnotix.internal.overlay.OverlayManager;
import net.calnotix.vulkan.Renderer;

/**
 * Owns the small amount of loader bookkeeping for the extension API. Each render
 * hook is installed only once and bridges into events registered by extensions.
 */
public final class ExtensionBootstrap {
    /**
     * Guard flags for the three one-time listener installs; each is read and written only inside a
     * synchronized static method, so racing callers cannot both see false.
     */
    private static boolean worldRenderHookInstalled;
    private static boolean guiRenderHookInstalled;
    private static boolean modBusListenersInstalled;
    /**
     * Shared API frame counter. Zero means no frame has been numbered yet; AFTER_SKY level stages
     * increment it, while the GUI, overlay and final-composite paths only ever move it from zero
     * to one.
     */
    private static final AtomicLong frameNumber = new AtomicLong();
    /**
     * Counts completed resource reloads, so the first reload publishes generation 1.
     */
    private static final AtomicLong reloadGeneration = new AtomicLong();

    private ExtensionBootstrap() {
    }

    public static void initialize(Path configDirectory) {
        ExtensionManagerImpl.INSTANCE.initialize(configDirectory);
    }

    /**
     * The flag is global rather than per bus, so once any bus has the listener, later calls with
     * any bus add nothing.
     */
    public static synchronized void registerModBusListeners(IEventBus modEventBus) {
        if (modBusListenersInstalled) {
            return;
        }
        modBusListenersInstalled = true;
        modEventBus.addListener(ExtensionBootstrap::onRegisterClientReloadListeners);
    }

    public static void shutdown() {
        ExtensionManagerImpl.INSTANCE.shutdown();
    }

    /**
     * Holds the class lock so two racing calls cannot both register the level listener.
     */
    static synchronized void installWorldRenderHook() {
        if (worldRenderHookInstalled) {
            return;
        }
        worldRenderHookInstalled = true;
        MinecraftForge.EVENT_BUS.addListener(ExtensionBootstrap::onWorldRenderStage);
    }

    static synchronized void installRenderHooks() {
        // The world hook is installed before the GUI check, so a later call still adds only the
        // missing GUI listeners. The class lock is reentrant, so this nested synchronized call
        // does not block.
        installWorldRenderHook();
        if (guiRenderHookInstalled) {
            return;
        }
        guiRenderHookInstalled = true;
        MinecraftForge.EVENT_BUS.addListener(ExtensionBootstrap::onRenderGuiPre);
        MinecraftForge.EVENT_BUS.addListener(ExtensionBootstrap::onRenderGuiPost);
    }

    public static void fireFinalComposite(long rendererFrame, float partialTick) {
        if (ExtensionManagerImpl.INSTANCE.hasRenderListeners()) {
            // Starts the counter at 1 if nothing has numbered a frame yet and otherwise reuses the
            // current value, so composite events never report frame zero.
            long currentFrame = frameNumber.get() == 0 ? frameNumber.incrementAndGet() : frameNumber.get();
            ExtensionManagerImpl.INSTANCE.fireRender(
                ForgeRenderEventFactory.fromFinalComposite(currentFrame, partialTick));
        }
    }

    public static void fireOverlay(OverlayStage stage, float partialTick, int mouseX, int mouseY) {
        OverlayManager.INSTANCE.fire(stage, partialTick, frameNumberForOverlay(), mouseX, mouseY);
    }

    private static void onWorldRenderStage(RenderLevelStageEvent event) {
        // World-render listeners get every level stage with its raw Forge stage name, before the
        // render-event path filters stages out.
        ExtensionManagerImpl.INSTANCE.fireWorldRender(ForgeWorldRenderContext.from(event));
        if (ExtensionManagerImpl.INSTANCE.hasRenderListeners()) {
            // frameNumberForLevel runs only while render listeners exist, so AFTER_SKY advances
            // the counter only then. Forge stages the factory does not map yield null and are
            // dropped.
            RenderEvent renderEvent = ForgeRenderEventFactory.fromLevel(event, frameNumberForLevel(event));
            if (renderEvent != null) {
                ExtensionManagerImpl.INSTANCE.fireRender(renderEvent);
            }
        }
    }

    private static void onRenderGuiPre(RenderGuiEvent.Pre event) {
        if (ExtensionManagerImpl.INSTANCE.hasRenderListeners()) {
            // BEFORE_UI starts the counter at 1 if no level stage has numbered a frame yet.
            ExtensionManagerImpl.INSTANCE.fireRender(
                ForgeRenderEventFactory.fromGui(event, RenderStage.BEFORE_UI, frameNumberForGui()));
        }
    }

    private static void onRenderGuiPost(RenderGuiEvent.Post event) {
        if (ExtensionManagerImpl.INSTANCE.hasRenderListeners()) {
            // Reads the counter without advancing it, so AFTER_UI reports the last number handed
            // out, which is zero if nothing has numbered a frame yet.
            long currentFrame = frameNumber.get();
            ExtensionManagerImpl.INSTANCE.fireRender(
                ForgeRenderEventFactory.fromGui(event, RenderStage.AFTER_UI, currentFrame));
        }
    }

    private static long frameNumberForLevel(RenderLevelStageEvent event) {
        // Forge exposes no frame id, so the AFTER_SKY stage starts a new API frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Trace with listeners present: the first AFTER_SKY moves the counter from 0 to 1,
            // AFTER_PARTICLES and AFTER_LEVEL then read 1, and the next AFTER_SKY moves it to 2.
            return frameNumber.incrementAndGet();
        }
        return frameNumber.get();
    }

    /**
     * Returns the current frame number, starting the count if no frame has been
     * numbered yet so GUI stages never see frame zero.
     */
    private static long frameNumberForGui() {
        long current = frameNumber.get();
        return current == 0 ? frameNumber.incrementAndGet() : current;
    }

    /**
     * Prefers the renderer's frame serial, falling back to the GUI frame number
     * while the renderer has not counted any frame.
     */
    private static long frameNumberForOverlay() {
        Renderer renderer = Renderer.getInstance();
        // If there is no renderer instance, or its serial is zero or less, the shared counter is
        // used instead.
        if (renderer != null && renderer.getFrameSerial() > 0) {
            return renderer.getFrameSerial();
        }
        return frameNumberForGui();
    }

    private static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // Registered through Forge's client reload event, so apply runs after each resource
        // reload.
        event.registerReloadListener(new SimplePreparableReloadListener<Void>() {
            @Override
            protected Void prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
                // Nothing is prepared off-thread; all the work happens in apply.
                return null;
            }

            @Override
            protected void apply(Void ignored, ResourceManager resourceManager, ProfilerFiller profiler) {
                // Each apply takes the next generation. The Create contract receives it before
                // extension listeners, and both see the same number.
                long generation = reloadGeneration.incrementAndGet();
                CreateDynamicObjectContract.onResourceReload(generation);
                ExtensionManagerImpl.INSTANCE.fireResourceReload(new ResourceReloadEvent(generation));
            }

            public String getName() {
                return "calnotix_extension_api";
            }
        });
    }
}
