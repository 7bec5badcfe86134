// Stand-in for Mojang's DataFixerUpper DynamicOps (com.mojang.serialization), written for this project.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A data format. Every codec here works on JSON internally, so a format only has to say how its
 * values convert to and from gson's JsonElement (toJson / fromJson). JsonOps is the real one.
 */
public interface DynamicOps<T> {
    JsonElement toJson(T value);

    T fromJson(JsonElement json);

    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        // In DFU convertTo is abstract and each format converts its own structure; here every
        // conversion goes through a gson JsonElement via toJson and fromJson.
        return outOps.fromJson(toJson(input));
    }

    default T empty() {
        return fromJson(JsonNull.INSTANCE);
    }

    default T createString(String value) {
        return fromJson(new JsonPrimitive(value));
    }

    default T createBoolean(boolean value) {
        return fromJson(new JsonPrimitive(value));
    }

    default T createNumeric(Number value) {
        return fromJson(new JsonPrimitive(value));
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createList(Stream<T> values) {
        JsonArray array = new JsonArray();
        values.forEach(v -> array.add(toJson(v)));
        return fromJson(array);
    }

    default DataResult<String> getStringValue(T input) {
        return Codecs.readString(toJson(input));
    }

    default DataResult<Number> getNumberValue(T input) {
        return Codecs.readNumber(toJson(input)).map(n -> n);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return Codecs.readBoolean(toJson(input));
    }

    default DataResult<Stream<T>> getStream(T input) {
        JsonElement json = toJson(input);
        if (!json.isJsonArray()) return DataResult.error(() -> "Not a JSON array: " + json);
        List<T> out = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray()) out.add(fromJson(e));
        return DataResult.success(out.stream());
    }
}
