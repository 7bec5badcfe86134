// Stand-in for FML's mod loading: finds each mod by its META-INF/neoforge.mods.toml, reports it and the stand-in
// mods in ModList, constructs its @Mod class with a mod bus, and fires the registry events on that bus.
package net.neoforged.fml.loading;

import com.velvinex.spawn.SpawnMod;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class ModLoader {
    /** The stand-in mods of stubs/, present unless a start option leaves them out. */
    public static final List<String> STAND_IN_MODS = List.of("skyblockbuilder", "arcadia_spawn", "libx", "ftbchunks", "ftbteams", "ftblibrary");

    private static IEventBus modBus;

    private ModLoader() {}

    public static IEventBus modBus() {
        return modBus;
    }

    /** Loads every mod once per process; the mods left out are not reported and not started. */
    public static synchronized void load(Set<String> leftOut) throws IOException, ReflectiveOperationException {
        if (modBus != null) return;
        Set<String> ids = new LinkedHashSet<>();
        List<Path> roots = new ArrayList<>();
        Enumeration<URL> tomls = ClassLoader.getSystemResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            try (InputStream in = url.openStream()) {
                String table = "";
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String t = line.trim();
                    if (t.startsWith("[")) table = t;
                    else if (table.equals("[[mods]]") && t.startsWith("modId")) ids.add(t.substring(t.indexOf('"') + 1, t.lastIndexOf('"')));
                }
            }
            roots.add(root(url));
        }
        for (String id : STAND_IN_MODS) {
            if (!leftOut.contains(id)) ids.add(id);
        }
        ModList.setLoaded(ids);
        modBus = BusBuilder.builder().build();
        if (ids.contains(SpawnMod.MOD_ID)) SpawnMod.init();
        for (Path root : roots) {
            for (String className : modClasses(root)) {
                // Only a public constructor taking exactly one IEventBus is looked up, whereas
                // NeoForge also accepts mod constructors that take the mod container or the dist.
                Class.forName(className, true, ClassLoader.getSystemClassLoader()).getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        // Only these four registries get a RegisterEvent here, whereas NeoForge fires one for
        // every registry.
        modBus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(Registries.STRUCTURE_PLACEMENT, BuiltInRegistries.STRUCTURE_PLACEMENT));
        modBus.post(new RegisterEvent(Registries.STRUCTURE_PIECE, BuiltInRegistries.STRUCTURE_PIECE));
    }

    /** The class folder or jar that holds the resource. */
    private static Path root(URL toml) throws IOException {
        String s = toml.toString();
        try {
            if (s.startsWith("jar:")) {
                Path jar = Path.of(new java.net.URI(s.substring(4, s.indexOf("!/"))));
                FileSystem fs = FileSystems.newFileSystem(jar, Map.of());
                return fs.getPath("/");
            }
            return Path.of(toml.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The classes under root annotated @Mod, read without loading them. */
    private static List<String> modClasses(Path root) throws IOException {
        List<String> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                boolean[] mod = {false};
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) mod[0] = true;
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
                if (mod[0]) {
                    String name = root.relativize(file).toString().replace('\\', '/');
                    out.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        }
        return out;
    }
}
