// Stand-in for Forge 47's DeferredRegister (the loader, not rebuilt): its entries are created when
// the mod bus posts RegisterEvent.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final Map<String, Map.Entry<Supplier<? extends T>, RegistryObject<? extends T>>> entries = new LinkedHashMap<>();

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>();
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>();
        entries.put(name, Map.entry(supplier, object));
        return object;
    }

    public void register(IEventBus bus) {
        bus.addListener(this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        entries.values().forEach(entry -> ((RegistryObject<T>) entry.getValue()).value = entry.getKey().get());
    }
}
