// Stand-in for NeoForge's DeferredRegister: collects entries for one registry and registers them on RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Entries are registered when the matching RegisterEvent arrives, but unlike NeoForge's class, no
 * registry can be made through this one.
 */
public class DeferredRegister<T> {
    private record Entry<T>(DeferredHolder<T, ? extends T> holder, Supplier<? extends T> supplier) {
    }

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean seenRegisterEvent;
    private boolean attached;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        for (Entry<T> e : entries) {
            if (e.holder().getId().equals(id)) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        DeferredHolder<T, I> holder = DeferredHolder.create((ResourceKey<? extends Registry<T>>) registryKey, id);
        entries.add(new Entry<>(holder, supplier));
        return holder;
    }

    public void register(IEventBus modBus) {
        if (attached) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        attached = true;
        modBus.addListener(RegisterEvent.class, this::onRegister);
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public String getNamespace() {
        return namespace;
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if (!registryKey.equals(event.getRegistryKey())) {
            return;
        }
        seenRegisterEvent = true;
        Registry<T> registry = event.getRegistry(registryKey);
        List<T> values = new ArrayList<>();
        for (Entry<T> e : entries) {
            T value = e.supplier().get();
            if (value == null) {
                throw new IllegalStateException("Supplier for " + e.holder().getId() + " returned null");
            }
            registry.register(e.holder().getId(), value);
            values.add(value);
        }
        // Holders are bound only after every entry is registered, so a throwing supplier leaves
        // all of them unbound, whereas NeoForge binds each holder right after registering it.
        for (int i = 0; i < entries.size(); i++) {
            ((DeferredHolder<T, T>) entries.get(i).holder()).bind(values.get(i));
        }
    }
}
