// Stand-in for Minecraft's Registry: ids to values, with holders, tags and an optional default entry.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * No frozen state is kept, so registering after bootstrap still works and a repeated id just
     * rebinds its holder, while Minecraft throws once a registry is frozen.
     */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> holder = byId.computeIfAbsent(id, k -> new Holder.Reference<>(ResourceKey.create(key, k), null));
        if (holder.isBound()) byValue.remove(holder.value());
        holder.bindValue(value);
        byValue.put(value, holder);
        return holder;
    }

    public void clear() {
        byId.clear();
        byValue.clear();
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        if (h == null || !h.isBound()) return defaultId == null ? null : byId.get(defaultId).value();
        return h.value();
    }

    public T get(ResourceKey<T> key) {
        return get(key.location());
    }

    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h != null && h.isBound() ? Optional.of(h.value()) : Optional.empty();
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.key().location() : defaultId;
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id) && byId.get(id).isBound();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return getHolder(key.location());
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        Holder.Reference<T> h = byId.get(id);
        return h != null && h.isBound() ? Optional.of(h) : Optional.empty();
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    /** A holder that is not bound yet: data that names an entry before it is loaded keeps this one. */
    public Holder.Reference<T> getOrCreateHolder(ResourceLocation id) {
        return byId.computeIfAbsent(id, k -> new Holder.Reference<>(ResourceKey.create(key, k), null));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    public Set<ResourceLocation> keySet() {
        // Also lists ids made by getOrCreateHolder or bindTag that were never registered, while
        // Minecraft's keySet lists only registered entries.
        return byId.keySet();
    }

    public Stream<Holder.Reference<T>> holders() {
        return byId.values().stream().filter(Holder::isBound);
    }

    public Stream<T> stream() {
        return holders().map(Holder::value);
    }

    public List<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        holders().filter(h -> h.is(tag)).forEach(out::add);
        return out;
    }

    public void bindTag(TagKey<T> tag, ResourceLocation id) {
        getOrCreateHolder(id).bindTag(tag);
    }

    public HolderLookup<T> asLookup() {
        return this::getHolder;
    }

    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id)),
                this::getKey);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }
}
