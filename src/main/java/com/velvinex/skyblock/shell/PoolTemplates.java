/*
 * Finds the StructureTemplate behind a structure pool element so callers need not know the
 * element's concrete class. The of method tries, in order, the mixin accessor for
 * SinglePoolElement, a reflected template getter, and then an inner element field that it follows
 * to try again. Lookups by class are cached in two maps, so each class is searched reflectively at
 * most once per miss.
 */
package com.velvinex.skyblock.shell;

import com.velvinex.skyblock.mixin.SinglePoolElementAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Resolves a pool element's bare {@link StructureTemplate}. Vanilla's single-template element is read through its
 * accessor; other elements are searched reflectively for a template getter, or unwrapped through an inner element
 * field, down to a bounded depth.
 */
final class PoolTemplates {
    /** Wrapper descent cap. */
    private static final int MAX_WRAPPERS = 3;

    /**
     * Keyed by element class; an empty Optional records that no getter exists, so the failed
     * search is not repeated.
     */
    private static final Map<Class<?>, Optional<Method>> GETTERS = new ConcurrentHashMap<>();
    /**
     * Same per-class cache for the inner element field, also storing misses as empty.
     */
    private static final Map<Class<?>, Optional<Field>> WRAPPED = new ConcurrentHashMap<>();

    private PoolTemplates() {
    }

    static StructureTemplate of(StructurePoolElement element, StructureTemplateManager templates) {
        StructurePoolElement current = element;
        int depth = 0;
        // At most four elements are examined: the given one plus three unwrapped levels, since
        // depth 3 still passes and the fourth unwrap ends the loop. A null inner value also ends
        // it with null.
        while (depth <= MAX_WRAPPERS && current != null) {
            if (current instanceof SinglePoolElement single) {
                return ((SinglePoolElementAccessor) single).arcadia$getTemplate(templates);
            }
            // A found getter wins over unwrapping; if invoking it fails, null is returned without
            // trying an inner field.
            Method getter = GETTERS.computeIfAbsent(current.getClass(), PoolTemplates::findGetter).orElse(null);
            if (getter != null) {
                try {
                    return (StructureTemplate) getter.invoke(current, templates);
                } catch (ReflectiveOperationException | RuntimeException mappedMismatch) {
                    return null;
                }
            }
            // With neither a getter nor an inner field, the element is unresolvable.
            Field inner = WRAPPED.computeIfAbsent(current.getClass(), PoolTemplates::findWrapped).orElse(null);
            if (inner == null) {
                return null;
            }
            try {
                current = (StructurePoolElement) inner.get(current);
                depth++;
            } catch (ReflectiveOperationException | RuntimeException wrapperMismatch) {
                return null;
            }
        }
        return null;
    }

    /** A declared {@code StructureTemplate getTemplate(StructureTemplateManager)}, inherited members included. */
    private static Optional<Method> findGetter(Class<?> type) {
        // Matches by return and parameter type only, not by method name, walking superclasses up
        // to but not including Object.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (m.getReturnType() == StructureTemplate.class && params.length == 1
                        && params[0] == StructureTemplateManager.class) {
                    try {
                        // If access is refused, the whole class is cached as having no getter;
                        // later candidates are not tried.
                        m.setAccessible(true);
                        return Optional.of(m);
                    } catch (RuntimeException sealedModule) {
                        return Optional.empty();
                    }
                }
            }
        }
        return Optional.empty();
    }

    /** The first declared instance field holding a {@link StructurePoolElement}. */
    private static Optional<Field> findWrapped(Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Any field whose type is StructurePoolElement or a subtype counts, and reflection
                // returns declared fields in no fixed order.
                if (StructurePoolElement.class.isAssignableFrom(f.getType())
                        && !Modifier.isStatic(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        return Optional.of(f);
                    } catch (RuntimeException sealedModule) {
                        return Optional.empty();
                    }
                }
            }
        }
        return Optional.empty();
    }
}
