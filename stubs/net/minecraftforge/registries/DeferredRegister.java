// Stand-in for Forge 47's DeferredRegister (the loader, not rebuilt): its entries are created when
// the mod bus posts RegisterEvent.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Fills entries on every RegisterEvent, for any registry, and lets a repeated name replace the
 * earlier one, while Forge checks the registry and rejects duplicates.
 */
public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final Map<String, Map.Entry<Supplier<? extends T>, RegistryObject<? extends T>>> entries = new LinkedHashMap<>();

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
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
        entries.forEach((name, entry) -> {
            T value = entry.getKey().get();
            ((RegistryObject<T>) entry.getValue()).value = value;
            registry.register(new ResourceLocation(modId, name), value);
        });
    }
}
