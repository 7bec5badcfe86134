// Stand-in helpers for Mojang's DataFixerUpper codecs (com.mojang.serialization), written for this project.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;

/** Package-private building blocks: codecs written directly against JsonElement. */
final class Codecs {
    private Codecs() {
    }

    /** A codec from a JSON reader and a JSON writer; runtime exceptions become errors. */
    static <A> Codec<A> json(Function<JsonElement, DataResult<A>> reader, Function<A, DataResult<JsonElement>> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<A> result;
                try {
                    result = reader.apply(ops.toJson(input));
                } catch (RuntimeException e) {
                    result = DataResult.error(() -> describe(e));
                }
                return result.map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                DataResult<JsonElement> result;
                try {
                    result = writer.apply(input);
                } catch (RuntimeException e) {
                    result = DataResult.error(() -> describe(e));
                }
                return result.flatMap(json -> merge(ops.toJson(prefix), json)).map(ops::fromJson);
            }
        };
    }

    static String describe(RuntimeException e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    static <A> DataResult<A> read(Decoder<A> codec, JsonElement json) {
        return codec.parse(JsonOps.INSTANCE, json);
    }

    static <A> DataResult<JsonElement> write(Encoder<A> codec, A value) {
        return codec.encodeStart(JsonOps.INSTANCE, value);
    }

    /** Puts an encoded value onto a prefix: an empty prefix gives the value, two objects are joined. */
    static DataResult<JsonElement> merge(JsonElement prefix, JsonElement value) {
        if (prefix == null || prefix.isJsonNull()) return DataResult.success(value);
        if (prefix.isJsonObject() && value.isJsonObject()) {
            JsonObject out = prefix.getAsJsonObject().deepCopy();
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) out.add(e.getKey(), e.getValue());
            return DataResult.success(out);
        }
        if (prefix.isJsonObject() && prefix.getAsJsonObject().isEmpty()) return DataResult.success(value);
        return DataResult.error(() -> "Cannot add " + value + " to prefix " + prefix);
    }

    static DataResult<String> readString(JsonElement json) {
        if (json instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + json);
    }

    static DataResult<Boolean> readBoolean(JsonElement json) {
        if (json instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        return DataResult.error(() -> "Not a boolean: " + json);
    }

    static DataResult<BigDecimal> readNumber(JsonElement json) {
        if (json instanceof JsonPrimitive p && p.isNumber()) {
            try {
                return DataResult.success(p.getAsBigDecimal());
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Not a number: " + json);
            }
        }
        return DataResult.error(() -> "Not a number: " + json);
    }

    static DataResult<Integer> readInt(JsonElement json) {
        return readNumber(json).flatMap(n -> {
            try {
                // intValueExact rejects fractions and values beyond int range, so 1.5 gives an
                // error here, while DFU's Codec.INT reads the number through Number.intValue and
                // truncates it, giving 1 for 1.5.
                return DataResult.success(n.intValueExact());
            } catch (ArithmeticException e) {
                return DataResult.error(() -> "Not an int: " + json);
            }
        });
    }

    static DataResult<Long> readLong(JsonElement json) {
        return readNumber(json).flatMap(n -> {
            try {
                // longValueExact likewise rejects 2.5 and values beyond long range, where DFU's
                // Codec.LONG truncates through Number.longValue.
                return DataResult.success(n.longValueExact());
            } catch (ArithmeticException e) {
                return DataResult.error(() -> "Not a long: " + json);
            }
        });
    }

    static <N extends Comparable<N>> Function<N, DataResult<N>> range(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
    }
}
