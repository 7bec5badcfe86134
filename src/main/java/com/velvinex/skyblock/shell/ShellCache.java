package com.velvinex.skyblock.shell;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The rolled-shape cache: bounded, least-recently-used, process-wide. Entries are keyed by the structure instance
 * (dimension, structure, start).
 *
 * <p>The bound is by cached columns, so one giant shape cannot buy unbounded memory; the most recently added entry
 * is always kept.</p>
 */
public final class ShellCache {
    /** Column budget across all cached shapes. */
    private static final long MAX_COLUMNS = 8000000L;
    /** The weight charged for a cached empty result. */
    private static final int EMPTY_WEIGHT = 16;

    record Key(ResourceKey<Level> dimension, Structure structure, long start) {
    }

    private record Kept(IslandShape shape, int weight, long bytes) {
    }

    /**
     * Access order (third argument true) makes iteration run from least to most recently used.
     * Every get counts as a use, including the re-check after a build.
     */
    private static final Map<Key, Kept> CACHE = new LinkedHashMap<>(256, 0.75f, true);
    private static long columns;
    private static long bytes;

    private ShellCache() {
    }

    /**
     * Flush every cached shape.
     */
    public static synchronized void clear() {
        CACHE.clear();
        columns = 0;
        bytes = 0;
    }

    /**
     * The live entry count; empty results count too.
     */
    public static synchronized int size() {
        return CACHE.size();
    }

    /**
     * The live cached footprint in columns (width x height per shape, a flat weight per empty result).
     */
    public static synchronized long columns() {
        return columns;
    }

    /**
     * The live cached shape bytes.
     */
    public static synchronized long bytes() {
        return bytes;
    }

    static IslandShape get(Key key, Supplier<IslandShape> build) {
        synchronized (ShellCache.class) {
            Kept hit = CACHE.get(key);
            if (hit != null) {
                return hit.shape();
            }
        }
        // built outside the lock; a concurrent build of the same key keeps the first result
        IslandShape rolled = build.get();
        synchronized (ShellCache.class) {
            Kept raced = CACHE.get(key);
            if (raced != null) {
                return raced.shape();
            }
            // A null build is cached too, charged a flat 16 columns. This way a failed roll is not
            // repeated, yet it still counts toward the budget.
            Kept fresh = rolled == null ? new Kept(null, EMPTY_WEIGHT, 0) : new Kept(rolled, rolled.w * rolled.h, rolled.bytes());
            CACHE.put(key, fresh);
            columns += fresh.weight();
            bytes += fresh.bytes();
            Iterator<Kept> lru = CACHE.values().iterator();
            // The fresh entry is last in access order, and size > 1 stops eviction before reaching
            // it. A single shape over budget, say 3000 x 3000 = 9,000,000 columns, empties the
            // rest of the cache but stays.
            while (columns > MAX_COLUMNS && CACHE.size() > 1 && lru.hasNext()) {
                Kept old = lru.next();
                columns -= old.weight();
                bytes -= old.bytes();
                lru.remove();
            }
            return rolled;
        }
    }
}
