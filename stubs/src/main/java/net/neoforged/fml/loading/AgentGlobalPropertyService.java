// Stand-in for the loader's mixin global property service (FML's blackboard): a plain map.
package net.neoforged.fml.loading;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/**
 * Map-backed {@link IGlobalPropertyService}, found by Mixin through
 * {@code META-INF/services/org.spongepowered.asm.service.IGlobalPropertyService}.
 */
public final class AgentGlobalPropertyService implements IGlobalPropertyService {

    /** A property key; one instance per name. */
    private record Key(String name) implements IPropertyKey {
        @Override
        public String toString() {
            return name;
        }
    }

    private static final Object NULL = new Object();

    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<Key, Object> values = new ConcurrentHashMap<>();

    @Override
    public IPropertyKey resolveKey(String name) {
        return keys.computeIfAbsent(name, Key::new);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        Object value = values.get((Key) key);
        return value == NULL ? null : (T) value;
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        values.put((Key) key, value == null ? NULL : value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        Object value = values.get((Key) key);
        if (value == null) {
            return defaultValue;
        }
        return value == NULL ? null : (T) value;
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = values.get((Key) key);
        if (value == null) {
            return defaultValue;
        }
        return value == NULL ? null : value.toString();
    }
}
