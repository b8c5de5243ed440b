// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterClientReloadListenersEvent (the loader, not rebuilt):
// only what CalnoTix calls. It keeps the registered listeners for the host to run on each resource reload.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    /** The listeners registered so far, in order. */
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
