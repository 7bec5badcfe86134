// Stand-in for Minecraft's RegistryFileCodec: a registry entry named by id (a holder that stays unbound until
// that id is registered), or, where allowed, written out inline.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;
    private final boolean allowInline;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
        this.allowInline = allowInline;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        return new RegistryFileCodec<>(registryKey, elementCodec, allowInline);
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        JsonElement json = ops.toJson(input);
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            ResourceLocation id = ResourceLocation.tryParse(json.getAsString());
            if (id == null) return DataResult.error(() -> "Not a valid resource location: " + json.getAsString());
            RegistryAccess access = RegistryOps.current();
            if (access == null) return DataResult.error(() -> "Can't find registry " + registryKey.location());
            Registry<E> registry = access.registryOrThrow(registryKey);
            return DataResult.success(Pair.of(registry.getOrCreateHolder(id), ops.empty()));
        }
        if (!allowInline || elementCodec == null) return DataResult.error(() -> "Inline definitions not allowed here: " + json);
        return elementCodec.parse(ops, input).map(e -> Pair.of(Holder.direct(e), ops.empty()));
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        // Without a key the element is written inline even where allowInline is false; the game's
        // codec, given registry ops, returns an error there.
        if (input.unwrapKey().isPresent()) {
            return DataResult.success(ops.fromJson(new JsonPrimitive(input.unwrapKey().get().location().toString())));
        }
        // The prefix is ignored here; the game's codec merges the result into it.
        return elementCodec.encodeStart(ops, input.value());
    }
}
