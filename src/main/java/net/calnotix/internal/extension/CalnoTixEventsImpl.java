/*
 * Groups the extension's event channels behind one object: client-ready, world-render, render
 * hooks and resource reload, plus native backend access. Public getters hand extensions the
 * subscription side, while the package-private fire methods let the host deliver events to
 * whatever listeners are registered at that moment. Each listener call is wrapped so that a
 * RuntimeException is logged through reportListenerFailure and the remaining listeners still run.
 * activate and deactivate switch render hooks, resource reload and native backend access together.
 */
package net.calnotix.internal.extension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.calnotix.api.events.ClientEvents;
import net.calnotix.api.events.ClientReadyEvent;
import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.events.ResourceReloadEvent;
import net.calnotix.api.events.ResourceReloadEvents;
import net.calnotix.api.events.CalnoTixEvents;
import net.calnotix.api.events.WorldRenderEvents;
import net.calnotix.api.extension.ExtensionLogger;
import net.calnotix.api.nativebackend.NativeBackendAccess;
import net.calnotix.api.render.RenderEvent;
import net.calnotix.api.rendering.WorldRenderContext;

final class CalnoTixEventsImpl implements CalnoTixEvents {
    private final ExtensionLogger logger;
    private final Runnable installWorldRenderHook;
    private final ClientEventsImpl clientEvents;
    private final WorldRenderEventsImpl worldRenderEvents;
    private final RenderHooksImpl renderHooks;
    private final ResourceReloadEventsImpl resourceReloadEvents;
    private final NativeBackendAccessImpl nativeBackendAccess;

    CalnoTixEventsImpl(ExtensionLogger logger, Runnable installWorldRenderHook) {
        // Callers that do not need a render hook get a no-op installer.
        this(logger, installWorldRenderHook, () -> {});
    }

    CalnoTixEventsImpl(ExtensionLogger logger, Runnable installWorldRenderHook, Runnable installRenderHook) {
        this.logger = logger;
        this.installWorldRenderHook = installWorldRenderHook;
        this.clientEvents = new ClientEventsImpl();
        this.worldRenderEvents = new WorldRenderEventsImpl();
        this.renderHooks = new RenderHooksImpl(logger, installRenderHook);
        this.resourceReloadEvents = new ResourceReloadEventsImpl(logger);
        this.nativeBackendAccess = new NativeBackendAccessImpl(logger);
    }

    @Override
    public ClientEvents client() {
        return clientEvents;
    }

    @Override
    public WorldRenderEvents worldRender() {
        return worldRenderEvents;
    }

    @Override
    public ResourceReloadEvents resourceReload() {
        return resourceReloadEvents;
    }

    NativeBackendAccess nativeBackend() {
        return nativeBackendAccess;
    }

    RenderHooksImpl renderHooks() {
        return renderHooks;
    }

    void fireClientReady(ClientReadyEvent event) {
        clientEvents.fire(event);
    }

    void fireWorldRender(WorldRenderContext context) {
        worldRenderEvents.fire(context);
    }

    void fireRender(RenderEvent event) {
        renderHooks.fire(event);
    }

    boolean hasRenderListeners() {
        return renderHooks.hasListeners();
    }

    void fireResourceReload(ResourceReloadEvent event) {
        resourceReloadEvents.fire(event);
    }

    boolean hasResourceReloadListeners() {
        return resourceReloadEvents.hasListeners();
    }

    /**
     * Clears only the four event channels; native backend access is left alone.
     */
    void reset() {
        clientEvents.reset();
        worldRenderEvents.reset();
        renderHooks.reset();
        resourceReloadEvents.reset();
    }

    void activate() {
        renderHooks.activate();
        resourceReloadEvents.activate();
        nativeBackendAccess.activate();
    }

    void deactivate() {
        renderHooks.deactivate();
        resourceReloadEvents.deactivate();
        nativeBackendAccess.deactivate();
    }

    /**
     * The exception and event name are handed to the logger, and the name fills the message
     * placeholder.
     */
    private void reportListenerFailure(String eventName, RuntimeException exception) {
        this.logger.error("CalnoTix extension listener failed during {}", exception, eventName);
    }

    /**
     * The ready event is sticky: fire stores it, so listeners registered later still receive it
     * once.
     */
    private final class ClientEventsImpl implements ClientEvents {
        private final List<Consumer<ClientReadyEvent>> listeners = new CopyOnWriteArrayList<Consumer<ClientReadyEvent>>();
        /**
         * volatile so a thread calling onReady sees the event written by the thread that fired it.
         */
        private volatile ClientReadyEvent readyEvent;

        @Override
        public EventSubscription onReady(Consumer<ClientReadyEvent> listener) {
            if (listener == null) {
                throw new NullPointerException("listener cannot be null");
            }
            // The listener is added before readyEvent is read, so it cannot miss the event: fire
            // writes readyEvent before taking its snapshot of the list, so either that snapshot
            // contains the listener or this read sees the event.
            listeners.add(listener);
            // Late subscribers receive the already-fired ready event immediately.
            ClientReadyEvent current = readyEvent;
            if (current != null) {
                invoke(listener, current);
            }
            // remove drops only the first matching entry, so a listener registered twice needs two
            // closes.
            return () -> listeners.remove(listener);
        }

        private void fire(ClientReadyEvent event) {
            readyEvent = event;
            // Iteration uses the copy-on-write snapshot, so subscribing or unsubscribing inside a
            // listener does not affect this pass.
            for (Consumer<ClientReadyEvent> listener : listeners) {
                invoke(listener, event);
            }
        }

        private void reset() {
            // Clearing the stored event means new subscribers get no replay until the next fire.
            readyEvent = null;
            listeners.clear();
        }

        private void invoke(Consumer<ClientReadyEvent> listener, ClientReadyEvent event) {
            try {
                listener.accept(event);
            } catch (RuntimeException exception) {
                reportListenerFailure("client-ready", exception);
            }
        }
    }

    /**
     * The host's world-render hook is installed lazily, on the first registration only.
     */
    private final class WorldRenderEventsImpl implements WorldRenderEvents {
        private final List<Consumer<WorldRenderContext>> listeners =
                new CopyOnWriteArrayList<Consumer<WorldRenderContext>>();
        private boolean hookInstalled;

        @Override
        public synchronized EventSubscription register(Consumer<WorldRenderContext> listener) {
            if (listener == null) {
                throw new NullPointerException("listener cannot be null");
            }
            listeners.add(listener);
            if (!hookInstalled) {
                hookInstalled = true;
                installWorldRenderHook.run();
            }
            return () -> listeners.remove(listener);
        }

        private void fire(WorldRenderContext context) {
            // Returns before creating an iterator when nobody is listening.
            if (listeners.isEmpty()) {
                return;
            }
            for (Consumer<WorldRenderContext> listener : listeners) {
                try {
                    listener.accept(context);
                } catch (RuntimeException exception) {
                    reportListenerFailure("world-render", exception);
                }
            }
        }

        private void reset() {
            // hookInstalled stays true here, so a later register does not run the installer again.
            listeners.clear();
        }
    }
}
