// Stand-in for the loader's mixin handling (FML): a java agent that applies mixin configs.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.IConsumer;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

/**
 * Java agent that applies the mixin configs named by every {@code META-INF/neoforge.mods.toml} on
 * the class path ({@code [[mixins]] config = "..."}) to classes loaded by the system class loader.
 * Use: {@code java -javaagent:stubs.jar -cp <classes, mixin, mixinextras, asm...> Main}.
 *
 * <p>An exception while transforming a class is swallowed by the JVM and the class loads without
 * its mixins, so every such failure is printed loudly to stderr and kept in {@link #failures()}.
 * Nothing is ever written to stdout.
 */
public final class MixinAgent {

    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern TABLE = Pattern.compile("^\\s*\\[\\[?\\s*([^\\]\\s]+)\\s*\\]\\]?");
    private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    /** Class-name prefixes (slashed) that are never passed to Mixin. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/",
        "net/neoforged/fml/loading/",
    };

    private static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();
    private static final List<String> CONFIGS = new CopyOnWriteArrayList<>();

    private MixinAgent() {
    }

    /** Failures while applying mixins to a class; each message names the class, the cause is Mixin's. */
    public static List<Throwable> failures() {
        return Collections.unmodifiableList(FAILURES);
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            bootstrap(inst);
        } catch (Throwable t) {
            System.err.println("[MixinAgent] FATAL: could not set up Mixin; no mixins will be applied: " + t);
            t.printStackTrace(System.err);
            // An exception out of premain stops the JVM, which is what we want.
            if (t instanceof RuntimeException re) {
                throw re;
            }
            if (t instanceof Error e) {
                throw e;
            }
            throw new IllegalStateException(t);
        }
    }

    private static void bootstrap(Instrumentation inst) throws IOException {
        // Pin our service; it is also listed in META-INF/services, where Mixin's own services
        // (LaunchWrapper, ModLauncher) are invalid without their launchers.
        if (System.getProperty("mixin.service") == null) {
            System.setProperty("mixin.service", AgentMixinService.class.getName());
        }

        MixinBootstrap.init();

        IMixinService service = MixinService.getService();
        if (!(service instanceof AgentMixinService agentService)) {
            throw new IllegalStateException("Mixin picked the service " + service.getClass().getName()
                    + " (" + service.getName() + ") instead of " + AgentMixinService.class.getName());
        }

        ClassLoader loader = agentService.loader();
        for (String config : findConfigs(loader)) {
            Mixins.addConfiguration(config);
            CONFIGS.add(config);
        }
        if (CONFIGS.isEmpty()) {
            System.err.println("[MixinAgent] WARNING: no [[mixins]] config found in any " + MODS_TOML
                    + " on the class path");
        }

        IMixinTransformerFactory factory = agentService.transformerFactory();
        if (factory == null) {
            throw new IllegalStateException("Mixin offered no IMixinTransformerFactory to the service");
        }
        IMixinTransformer transformer = factory.createTransformer();

        MixinExtrasBootstrap.init();

        IConsumer<MixinEnvironment.Phase> phases = agentService.phaseConsumer();
        if (phases == null) {
            throw new IllegalStateException("Mixin never wired the service to a phase consumer");
        }
        phases.accept(MixinEnvironment.Phase.DEFAULT);
        if (MixinEnvironment.getCurrentEnvironment().getPhase() != MixinEnvironment.Phase.DEFAULT) {
            throw new IllegalStateException("Mixin environment did not reach Phase.DEFAULT but "
                    + MixinEnvironment.getCurrentEnvironment().getPhase());
        }

        inst.addTransformer(new Transformer(transformer, loader, inst), false);
    }

    /** Every {@code [[mixins]] config = "..."} of every {@code META-INF/neoforge.mods.toml}. */
    static Set<String> findConfigs(ClassLoader loader) throws IOException {
        Set<String> configs = new LinkedHashSet<>();
        Enumeration<URL> tomls = loader.getResources(MODS_TOML);
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                configs.addAll(readMixinConfigs(reader.lines().toList()));
            }
        }
        return configs;
    }

    /** A line-based reader for the {@code config} keys of {@code [[mixins]]} tables. */
    static List<String> readMixinConfigs(List<String> lines) {
        List<String> configs = new ArrayList<>();
        boolean inMixins = false;
        for (String line : lines) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            Matcher table = TABLE.matcher(trimmed);
            if (trimmed.startsWith("[") && table.find()) {
                inMixins = trimmed.startsWith("[[") && table.group(1).equals("mixins");
                continue;
            }
            if (inMixins) {
                Matcher config = CONFIG.matcher(trimmed);
                if (config.find()) {
                    configs.add(config.group(1) != null ? config.group(1) : config.group(2));
                }
            }
        }
        return configs;
    }

    private static final class Transformer implements ClassFileTransformer {
        private final IMixinTransformer transformer;
        private final ClassLoader loader;
        private final Instrumentation inst;
        private final Set<String> generated = new java.util.HashSet<>();

        Transformer(IMixinTransformer transformer, ClassLoader loader, Instrumentation inst) {
            this.transformer = transformer;
            this.loader = loader;
            this.inst = inst;
        }

        /**
         * Classes Mixin makes from a mixin's nested classes exist in no class folder, so the ones the
         * transformed class names are generated now and put on the class path in a jar of their own.
         */
        private void addGenerated(byte[] bytes) throws IOException {
            List<String> names = new ArrayList<>();
            new org.objectweb.asm.ClassReader(bytes).accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
                @Override
                public void visitInnerClass(String inner, String outer, String simple, int access) {
                    if (inner.matches(".*\\$[0-9a-f]{32}") && generated.add(inner)) names.add(inner);
                }

                @Override
                public void visitNestMember(String member) {
                    visitInnerClass(member, null, null, 0);
                }
            }, org.objectweb.asm.ClassReader.SKIP_CODE);
            if (names.isEmpty()) {
                return;
            }
            java.nio.file.Path jar = java.nio.file.Files.createTempFile("mixin-generated", ".jar");
            jar.toFile().deleteOnExit();
            try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(java.nio.file.Files.newOutputStream(jar))) {
                for (String inner : names) {
                    byte[] classBytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), inner.replace('/', '.'));
                    if (classBytes == null) continue;
                    out.putNextEntry(new java.util.jar.JarEntry(inner + ".class"));
                    out.write(classBytes);
                    out.closeEntry();
                }
            }
            inst.appendToSystemClassLoaderSearch(new java.util.jar.JarFile(jar.toFile()));
        }

        @Override
        public byte[] transform(ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            if (className == null || classBeingRedefined != null || classLoader != loader) {
                return null;
            }
            for (String prefix : SKIPPED) {
                if (className.startsWith(prefix)) {
                    return null;
                }
            }
            String name = className.replace('/', '.');
            try {
                byte[] result = transformer.transformClassBytes(name, name, classfileBuffer);
                if (result == null || result == classfileBuffer) {
                    return null;
                }
                addGenerated(result);
                return result;
            } catch (Throwable t) {
                FAILURES.add(new IllegalStateException("Mixin failed on " + name
                        + "; it was loaded WITHOUT its mixins", t));
                var err = System.err;
                synchronized (err) {
                    err.println("[MixinAgent] !!!!! MIXIN FAILURE: " + name
                            + " was loaded WITHOUT its mixins: " + t);
                    t.printStackTrace(err);
                }
                return null;
            }
        }
    }
}
