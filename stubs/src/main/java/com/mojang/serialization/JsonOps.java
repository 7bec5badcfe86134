// Stand-in for Mojang's DataFixerUpper JsonOps (com.mojang.serialization), written for this project.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/** The JSON format: gson JsonElements, converted as they are. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement toJson(JsonElement value) {
        return value == null ? JsonNull.INSTANCE : value;
    }

    @Override
    public JsonElement fromJson(JsonElement json) {
        return json;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
