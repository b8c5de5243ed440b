/*
 * Keeps a listener list for each render stage and dispatches each event to the listeners of that
 * event's stage. The first successful registration runs the supplied install hook once.
 * Registration is synchronized, but fire reads copy-on-write lists and a volatile flag without
 * taking the lock. deactivate drops every listener and turns later registrations into no-ops;
 * activate allows new registrations but restores no listeners.
 */
package net.calnotix.internal.extension;

import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.extension.ExtensionLogger;
import net.calnotix.api.render.RenderEvent;
import net.calnotix.api.render.RenderHooks;
import net.calnotix.api.render.RenderStage;

final class RenderHooksImpl implements RenderHooks {
    private final ExtensionLogger logger;
    private final Runnable installHook;
    private final EnumMap<RenderStage, CopyOnWriteArrayList<Consumer<RenderEvent>>> listeners =
            new EnumMap<>(RenderStage.class);
    private boolean hookInstalled;
    private volatile boolean active = true;

    RenderHooksImpl(ExtensionLogger logger, Runnable installHook) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.installHook = Objects.requireNonNull(installHook, "installHook");
        // Every stage gets an empty list up front, so listeners.get never returns null in
        // registerStage or fire.
        for (RenderStage stage : RenderStage.values()) {
            listeners.put(stage, new CopyOnWriteArrayList<>());
        }
    }

    @Override
    public synchronized EventSubscription registerStage(
            RenderStage stage, Consumer<RenderEvent> callback) {
        Objects.requireNonNull(stage, "stage cannot be null");
        Objects.requireNonNull(callback, "callback cannot be null");
        // For an inactive instance or an unsupported stage, the callback is not stored and the
        // returned subscription does nothing.
        if (!active || !isStageSupported(stage)) {
            return () -> {};
        }
        listeners.get(stage).add(callback);
        // The flag is never cleared, even by reset or deactivate, so the install hook runs at most
        // once per instance.
        if (!hookInstalled) {
            hookInstalled = true;
            installHook.run();
        }
        // Removes the first equal callback; registering the same callback twice stores two copies,
        // and one close removes only one of them.
        return () -> listeners.get(stage).remove(callback);
    }

    @Override
    public boolean isStageSupported(RenderStage stage) {
        return active && stage != null && ForgeRenderEventFactory.supportsStage(stage);
    }

    boolean hasListeners() {
        for (List<Consumer<RenderEvent>> stageListeners : listeners.values()) {
            if (!stageListeners.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    void fire(RenderEvent event) {
        if (!active) {
            return;
        }
        // Iterating the copy-on-write list lets a listener unsubscribe during dispatch; only
        // RuntimeExceptions are caught, so an Error from a listener stops the loop and propagates.
        for (Consumer<RenderEvent> listener : listeners.get(event.stage())) {
            try {
                listener.accept(event);
            } catch (RuntimeException exception) {
                logger.error("CalnoTix extension listener failed during render stage {}", exception, event.stage());
            }
        }
    }

    void reset() {
        for (CopyOnWriteArrayList<Consumer<RenderEvent>> stageListeners : listeners.values()) {
            stageListeners.clear();
        }
    }

    void activate() {
        active = true;
    }

    void deactivate() {
        active = false;
        reset();
    }
}
