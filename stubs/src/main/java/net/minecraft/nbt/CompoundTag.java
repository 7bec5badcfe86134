// Stand-in for Minecraft's CompoundTag: named values (int, long, string, int array, compound, list of compounds),
// written to and read from JSON text for the stand-in server's save files.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public void putInt(String key, int v) {
        values.put(key, v);
    }

    public void putLong(String key, long v) {
        values.put(key, v);
    }

    public void putString(String key, String v) {
        values.put(key, v);
    }

    public void putIntArray(String key, int[] v) {
        // Stores a copy, so later writes to the caller's array don't reach the tag, while
        // Minecraft's tag keeps the caller's array itself.
        values.put(key, v.clone());
    }

    public void put(String key, CompoundTag v) {
        values.put(key, v);
    }

    public void putList(String key, List<CompoundTag> v) {
        values.put(key, new ArrayList<>(v));
    }

    public byte getTagType(String key) {
        Object v = values.get(key);
        if (v instanceof Integer) return TAG_INT;
        if (v instanceof Long) return TAG_LONG;
        if (v instanceof String) return TAG_STRING;
        if (v instanceof int[]) return TAG_INT_ARRAY;
        if (v instanceof CompoundTag) return TAG_COMPOUND;
        if (v instanceof List) return TAG_LIST;
        return 0;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean contains(String key, int type) {
        // Only an exact type matches, so 99 never matches here, while Minecraft treats 99 as any
        // numeric type.
        return getTagType(key) == type;
    }

    public int getInt(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public long getLong(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public int[] getIntArray(String key) {
        // Returns a copy, unlike Minecraft, which hands back the tag's own array.
        return values.get(key) instanceof int[] a ? a.clone() : new int[0];
    }

    @SuppressWarnings("unchecked")
    public List<CompoundTag> getList(String key) {
        return values.get(key) instanceof List<?> l ? (List<CompoundTag>) l : List.of();
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        values.forEach((k, v) -> out.add(k, json(v)));
        return out;
    }

    private static JsonElement json(Object v) {
        JsonObject typed = new JsonObject();
        if (v instanceof Integer i) typed.addProperty("int", i);
        else if (v instanceof Long l) typed.addProperty("long", l);
        else if (v instanceof String s) typed.addProperty("string", s);
        else if (v instanceof int[] a) {
            JsonArray arr = new JsonArray();
            for (int i : a) arr.add(i);
            typed.add("ints", arr);
        } else if (v instanceof CompoundTag c) typed.add("compound", c.toJson());
        else if (v instanceof List<?> l) {
            JsonArray arr = new JsonArray();
            for (Object o : l) arr.add(((CompoundTag) o).toJson());
            typed.add("list", arr);
        }
        return typed;
    }

    public static CompoundTag fromJson(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            JsonObject typed = e.getValue().getAsJsonObject();
            String key = e.getKey();
            if (typed.has("int")) tag.putInt(key, typed.get("int").getAsInt());
            else if (typed.has("long")) tag.putLong(key, typed.get("long").getAsLong());
            else if (typed.has("string")) tag.putString(key, typed.get("string").getAsString());
            else if (typed.has("ints")) {
                JsonArray arr = typed.getAsJsonArray("ints");
                int[] a = new int[arr.size()];
                for (int i = 0; i < a.length; i++) a[i] = arr.get(i).getAsInt();
                tag.putIntArray(key, a);
            } else if (typed.has("compound")) tag.put(key, fromJson(typed.getAsJsonObject("compound")));
            else if (typed.has("list")) {
                List<CompoundTag> list = new ArrayList<>();
                for (JsonElement el : typed.getAsJsonArray("list")) list.add(fromJson(el.getAsJsonObject()));
                tag.putList(key, list);
            }
        }
        return tag;
    }

    @Override
    public String toString() {
        // Prints the JSON form, not Minecraft's SNBT text.
        return toJson().toString();
    }
}
