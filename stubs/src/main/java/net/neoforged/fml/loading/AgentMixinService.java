// Stand-in for the loader's mixin service (FML): the IMixinService used by the mixin java agent.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * The mixin host service for {@link MixinAgent}: classes and class bytes come from the system
 * (application) class loader. Found by Mixin through
 * {@code META-INF/services/org.spongepowered.asm.service.IMixinService} (and the
 * {@code mixin.service} system property that {@link MixinAgent} sets).
 */
public final class AgentMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

    static final String NAME = "MixinAgent (FML stand-in)";

    /**
     * Game and mod classes come from the system class loader here, unlike NeoForge, which loads
     * them through its own transforming class loader.
     */
    private final ClassLoader loader = ClassLoader.getSystemClassLoader();
    private final ContainerHandleVirtual primaryContainer = new ContainerHandleVirtual(NAME);

    private volatile IMixinTransformerFactory transformerFactory;
    private volatile IConsumer<MixinEnvironment.Phase> phaseConsumer;

    /** The class loader whose classes this service reads and whose loads the agent transforms. */
    ClassLoader loader() {
        return loader;
    }

    /** The factory Mixin offered through {@link #offer}, or null before that. */
    IMixinTransformerFactory transformerFactory() {
        return transformerFactory;
    }

    /** The phase consumer Mixin handed to {@link #wire}, or null before that. */
    IConsumer<MixinEnvironment.Phase> phaseConsumer() {
        return phaseConsumer;
    }

    // ---- IMixinService -------------------------------------------------------------------------

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) {
            transformerFactory = factory;
        }
        super.offer(internal);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        this.phaseConsumer = phaseConsumer;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void unwire() {
        super.unwire();
        this.phaseConsumer = null;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return primaryContainer;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader.getResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new StderrLogger(name);
    }

    // ---- IClassProvider ------------------------------------------------------------------------

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), true, loader);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, AgentMixinService.class.getClassLoader());
    }

    // ---- IClassBytecodeProvider ----------------------------------------------------------------

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // No other transformers exist here, so runTransformers changes nothing.
        String resource = name.replace('.', '/') + ".class";
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            in = ClassLoader.getPlatformClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            throw new ClassNotFoundException(name.replace('/', '.'));
        }
        byte[] bytes;
        try (InputStream stream = in) {
            bytes = stream.readAllBytes();
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // ---- logging -------------------------------------------------------------------------------

    /**
     * Mixin's log: WARN and above to stderr (never stdout: inside a Surefire fork stdout is its
     * channel); INFO and below only when the system property {@code mixin.debug.verbose} is set.
     */
    static final class StderrLogger extends LoggerAdapterAbstract {

        StderrLogger(String name) {
            super(name);
        }

        private static boolean enabled(Level level) {
            if (level.ordinal() <= Level.WARN.ordinal()) {
                return true;
            }
            String verbose = System.getProperty("mixin.debug.verbose");
            return verbose != null && !verbose.equalsIgnoreCase("false");
        }

        private void print(Level level, String message, Throwable t) {
            var err = System.err;
            synchronized (err) {
                err.println("[" + getId() + "/" + level + "] " + message);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
        }

        @Override
        public String getType() {
            return "stderr";
        }

        @Override
        public void catching(Level level, Throwable t) {
            if (enabled(level)) {
                print(level, "Catching " + t, t);
            }
        }

        @Override
        public void log(Level level, String message, Object... params) {
            if (enabled(level)) {
                FormattedMessage formatted = new FormattedMessage(message, params);
                print(level, formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
            }
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            if (enabled(level)) {
                print(level, message, t);
            }
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            if (enabled(Level.DEBUG)) {
                print(Level.DEBUG, "Throwing " + t, t);
            }
            return t;
        }
    }
}
