// Stand-in for Minecraft's Language: the English texts of every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Map<String, String> texts;

    private Language() {}

    private static synchronized Map<String, String> texts() {
        if (texts == null) {
            texts = new HashMap<>();
            try {
                ClassLoader loader = Language.class.getClassLoader();
                // Every mod keeps its file under its own namespace; the class path lists the jars.
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    // Roots inside jars are skipped, so language files packed in jars are never
                    // read.
                    if (!"file".equals(root.getProtocol())) continue;
                    java.io.File[] namespaces = new java.io.File(root.toURI()).listFiles();
                    if (namespaces == null) continue;
                    for (java.io.File ns : namespaces) read(new java.io.File(ns, "lang/en_us.json").toURI().toURL());
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("Could not read the language files", e);
            }
        }
        return texts;
    }

    private static void read(URL url) {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                texts.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (IOException missing) {
            // a namespace without an English file
        }
    }

    public static String get(String key) {
        // A key with no text gives null here, whereas Minecraft's getOrDefault gives back the key
        // itself.
        return texts().get(key);
    }
}
