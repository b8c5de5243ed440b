/*
 * Keeps a list of resource-reload listeners and delivers each reload event to all of them, logging
 * a runtime failure from one listener and continuing with the rest. Registration takes no lock,
 * because the copy-on-write list allows concurrent add, remove and iteration, and the active flag
 * is volatile. deactivate clears the listeners and turns later registrations into no-ops until
 * activate.
 */
package net.calnotix.internal.extension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.calnotix.api.events.EventSubscription;
import net.calnotix.api.events.ResourceReloadEvent;
import net.calnotix.api.events.ResourceReloadEvents;
import net.calnotix.api.extension.ExtensionLogger;

final class ResourceReloadEventsImpl implements ResourceReloadEvents {
    private final ExtensionLogger logger;
    private final List<Consumer<ResourceReloadEvent>> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean active = true;

    ResourceReloadEventsImpl(ExtensionLogger logger) {
        this.logger = logger;
    }

    @Override
    public EventSubscription register(Consumer<ResourceReloadEvent> listener) {
        // A null listener is rejected before the active check, so it fails even while inactive.
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }
        if (!active) {
            return () -> {};
        }
        listeners.add(listener);
        // Removes the first equal listener; calling it after deactivate does nothing, because the
        // list is already empty.
        return () -> listeners.remove(listener);
    }

    boolean hasListeners() {
        return !listeners.isEmpty();
    }

    void fire(ResourceReloadEvent event) {
        if (!active) {
            return;
        }
        // Iterates a snapshot, so a listener may unsubscribe during dispatch; Errors are not
        // caught and end the dispatch.
        for (Consumer<ResourceReloadEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (RuntimeException exception) {
                logger.error("CalnoTix extension listener failed during resource reload", exception);
            }
        }
    }

    void reset() {
        listeners.clear();
    }

    void activate() {
        active = true;
    }

    void deactivate() {
        active = false;
        reset();
    }
}
