// Stand-in for Forge 47's event bus interface (the loader, not rebuilt): only what CalnoTix uses.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> consumer);

    boolean post(Event event);
}
