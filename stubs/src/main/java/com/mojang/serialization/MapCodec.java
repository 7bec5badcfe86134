// Stand-in for Mojang's DataFixerUpper MapCodec (com.mojang.serialization), written for this project.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads its value from, and writes it into, the fields of a surrounding JSON object.
 * An implementer writes decodeMap and encodeMap (encodeMap adds fields to prefix and returns it).
 */
public abstract class MapCodec<A> {
    public abstract DataResult<A> decodeMap(JsonObject input);

    public abstract DataResult<JsonObject> encodeMap(A input, JsonObject prefix);

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decodeMap(JsonObject input) {
                return DataResult.success(value.get());
            }

            @Override
            public DataResult<JsonObject> encodeMap(A input, JsonObject prefix) {
                return DataResult.success(prefix);
            }
        };
    }

    /** This map codec as a codec of a whole JSON object. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                JsonElement json = ops.toJson(input);
                if (!json.isJsonObject()) return DataResult.error(() -> "Not a JSON object: " + json);
                DataResult<A> result;
                // DFU lets an exception thrown while decoding propagate; here a thrown
                // RuntimeException becomes an error result carrying its message.
                try {
                    result = self.decodeMap(json.getAsJsonObject());
                } catch (RuntimeException e) {
                    result = DataResult.error(() -> Codecs.describe(e));
                }
                // DFU's codec for a map codec returns the original input as the pair's remainder;
                // this stub returns ops.empty() instead.
                return result.map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                JsonElement start = ops.toJson(prefix);
                if (!start.isJsonObject() && !start.isJsonNull()) {
                    return DataResult.error(() -> "Cannot add fields to prefix " + start);
                }
                JsonObject out = start.isJsonObject() ? start.getAsJsonObject().deepCopy() : new JsonObject();
                return self.encodeMap(input, out).map(ops::fromJson);
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    /** A field holding a JSON object that this map codec reads. */
    public MapCodec<A> fieldOf(String name) {
        return codec().fieldOf(name);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<S> decodeMap(JsonObject input) {
                return self.decodeMap(input).flatMap(a -> to.apply(a).<S>map(s -> s));
            }

            @Override
            public DataResult<JsonObject> encodeMap(S input, JsonObject prefix) {
                return from.apply(input).<A>map(a -> a).flatMap(a -> self.encodeMap(a, prefix));
            }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }
}
