// Stand-in for Mojang's DataFixerUpper Codec (com.mojang.serialization), written for this project.
package com.mojang.serialization;

// To implement Codec<A> directly, write exactly these two methods (convert with ops.toJson(input) /
// ops.fromJson(json), or delegate to other codecs with the same ops):
//   public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input)   // Pair.of(value, ops.empty())
//   public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix)   // prefix is usually ops.empty()
// Or build one with Codec.of(encoder, decoder), or from an existing codec with xmap / comapFlatMap.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = Codecs.json(Codecs::readBoolean, b -> DataResult.success(new JsonPrimitive(b)));
    Codec<Integer> INT = Codecs.json(Codecs::readInt, i -> DataResult.success(new JsonPrimitive(i)));
    Codec<Long> LONG = Codecs.json(Codecs::readLong, l -> DataResult.success(new JsonPrimitive(l)));
    Codec<Float> FLOAT = Codecs.json(j -> Codecs.readNumber(j).map(n -> n.floatValue()),
            f -> DataResult.success(new JsonPrimitive(f)));
    Codec<Double> DOUBLE = Codecs.json(j -> Codecs.readNumber(j).map(n -> n.doubleValue()),
            d -> DataResult.success(new JsonPrimitive(d)));
    Codec<String> STRING = Codecs.json(Codecs::readString, s -> DataResult.success(new JsonPrimitive(s)));

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }
        };
    }

    /** Always decodes to value and encodes to nothing. */
    static <A> Codec<A> unit(A value) {
        return Codecs.json(json -> DataResult.success(value), a -> DataResult.success(new JsonObject()));
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(Codecs.range(min, max));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(Codecs.range(min, max));
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return element.listOf();
    }

    /** Tries left first, then right. */
    static <L, R> Codec<Either<L, R>> either(Codec<L> left, Codec<R> right) {
        return Codecs.json(json -> {
            DataResult<L> l = Codecs.read(left, json);
            if (l.isSuccess()) return l.map(Either::<L, R>left);
            DataResult<R> r = Codecs.read(right, json);
            if (r.isSuccess()) return r.map(Either::<L, R>right);
            String first = l.error().orElseThrow().message();
            String second = r.error().orElseThrow().message();
            return DataResult.error(() -> "Failed to parse either. First: " + first + "; Second: " + second);
        }, e -> e.map(l -> Codecs.write(left, l), r -> Codecs.write(right, r)));
    }

    /** A JSON array of this codec's values. */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return Codecs.json(json -> {
            if (!json.isJsonArray()) return DataResult.error(() -> "Not a JSON array: " + json);
            List<A> out = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) {
                DataResult<A> r = Codecs.read(self, e);
                if (r.isError()) return DataResult.error(r.error().orElseThrow().messageSupplier());
                out.add(r.getOrThrow());
            }
            return DataResult.success(Collections.unmodifiableList(out));
        }, list -> {
            JsonArray out = new JsonArray();
            for (A a : list) {
                DataResult<JsonElement> r = Codecs.write(self, a);
                if (r.isError()) return r;
                out.add(r.getOrThrow());
            }
            return DataResult.success(out);
        });
    }

    /** A required field of the surrounding JSON object. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> decodeMap(JsonObject input) {
                JsonElement value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return Codecs.read(self, value);
            }

            @Override
            public DataResult<JsonObject> encodeMap(A value, JsonObject prefix) {
                return Codecs.write(self, value).map(json -> {
                    prefix.add(name, json);
                    return prefix;
                });
            }
        };
    }

    /** A field that may be missing or null (empty); a present but invalid value is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<Optional<A>> decodeMap(JsonObject input) {
                JsonElement value = input.get(name);
                if (value == null || value.isJsonNull()) return DataResult.success(Optional.empty());
                return Codecs.read(self, value).map(Optional::of);
            }

            @Override
            public DataResult<JsonObject> encodeMap(Optional<A> value, JsonObject prefix) {
                if (value.isEmpty()) return DataResult.success(prefix);
                return Codecs.write(self, value.get()).map(json -> {
                    prefix.add(name, json);
                    return prefix;
                });
            }
        };
    }

    /** Like optionalFieldOf(name), giving defaultValue when missing; the default is not written out. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Encoding a null value writes nothing here, because it maps to Optional.empty().
        // DataFixerUpper wraps any value other than the default with Optional.of, so a null would
        // throw NullPointerException there.
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> a == null || Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to,
                                      Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return Codecs.json(
                json -> Codecs.read(self, json).flatMap(a -> to.apply(a).<S>map(s -> s)),
                s -> from.apply(s).<A>map(a -> a).flatMap(a -> Codecs.write(self, a)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    /** Gives value when decoding fails. */
    default Codec<A> orElse(A value) {
        Codec<A> self = this;
        return Codecs.json(json -> {
            DataResult<A> r = Codecs.read(self, json);
            return r.isSuccess() ? r : DataResult.success(value);
        }, a -> Codecs.write(self, a));
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /**
     * A JSON object whose typeKey field is decoded with this codec; the type's MapCodec then decodes
     * the rest of the same object.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return Codecs.json(json -> {
            if (!json.isJsonObject()) return DataResult.error(() -> "Not a JSON object: " + json);
            JsonObject object = json.getAsJsonObject();
            JsonElement typeJson = object.get(typeKey);
            if (typeJson == null) return DataResult.error(() -> "No key " + typeKey + " in " + object);
            return Codecs.read(self, typeJson).flatMap(t -> {
                MapCodec<? extends E> mapCodec = codec.apply(t);
                if (mapCodec == null) return DataResult.error(() -> "No codec for " + typeKey + " " + t);
                return mapCodec.decodeMap(object).<E>map(e -> e);
            });
        }, e -> {
            A t = type.apply(e);
            MapCodec<E> mapCodec = (MapCodec<E>) codec.apply(t);
            if (mapCodec == null) return DataResult.error(() -> "No codec for " + typeKey + " " + t);
            return Codecs.write(self, t).flatMap(typeJson -> {
                JsonObject out = new JsonObject();
                out.add(typeKey, typeJson);
                return mapCodec.encodeMap(e, out).map(o -> o);
            });
        });
    }
}
