// Stand-in loader helper (no real counterpart): the other mods' saved state, read from <world>/mods.json.
package net.neoforged.fml.loading;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class WorldState {
    public static final String FILE_NAME = "mods.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<Path, JsonObject> CACHE = new HashMap<>();
    private static volatile MinecraftServer current;

    private WorldState() {
    }

    /** The whole parsed file, cached per world folder; a missing file gives an empty object. */
    public static synchronized JsonObject get(MinecraftServer server) {
        Path file = file(server);
        JsonObject root = CACHE.get(file);
        if (root == null) {
            root = read(file);
            CACHE.put(file, root);
        }
        return root;
    }

    /** One mod's part of the file, created (in memory) when absent. */
    public static synchronized JsonObject section(MinecraftServer server, String modId) {
        JsonObject root = get(server);
        JsonElement e = root.get(modId);
        if (e == null || !e.isJsonObject()) {
            e = new JsonObject();
            root.add(modId, e);
        }
        return e.getAsJsonObject();
    }

    public static synchronized void save(MinecraftServer server) {
        Path file = file(server);
        JsonObject root = get(server);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    /** Drops the cached copy, so the next get reads the file again. */
    public static synchronized void forget(MinecraftServer server) {
        CACHE.remove(file(server));
    }

    /** The running server for mods that have no other way to find it; null when none runs. */
    public static MinecraftServer server() {
        return current;
    }

    public static void setServer(MinecraftServer server) {
        MinecraftServer old = current;
        current = server;
        if (old != null && old != server) {
            forget(old);
        }
    }

    private static Path file(MinecraftServer server) {
        return server.getWorldPath().resolve(FILE_NAME).toAbsolutePath().normalize();
    }

    private static JsonObject read(Path file) {
        if (!Files.isRegularFile(file)) {
            return new JsonObject();
        }
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }
}
