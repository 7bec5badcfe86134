// Stand-in for Minecraft's ResourceManager: the JSON files of the data pack folders, data/<ns>/<folder>/<path>.json;
// a later pack's file wins over an earlier one with the same id.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public class ResourceManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<Path> packs;

    public ResourceManager(List<Path> packs) {
        this.packs = List.copyOf(packs);
    }

    public Map<ResourceLocation, JsonElement> listJson(String folder) {
        Map<ResourceLocation, JsonElement> out = new TreeMap<>();
        for (Path pack : packs) {
            Path data = pack.resolve("data");
            // Only folder packs are read, so a pack without a data directory, such as a zip file,
            // is skipped, while the game also reads zipped packs.
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.sorted().toList()) {
                    Path dir = ns.resolve(folder);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                            String path = dir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString(), path.substring(0, path.length() - 5));
                            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                out.put(id, JsonParser.parseReader(r));
                            } catch (JsonParseException | IllegalStateException e) {
                                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Couldn't read data pack {}", pack, e);
            }
        }
        return out;
    }
}
