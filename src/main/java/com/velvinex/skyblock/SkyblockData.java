package com.velvinex.skyblock;

import com.velvinex.skyblock.shell.IslandProfile;
import com.velvinex.skyblock.shell.IslandStyle;
import com.velvinex.skyblock.shell.Palette;
import com.velvinex.skyblock.shell.ShellCache;
import com.velvinex.skyblock.world.DimensionSettings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.jetbrains.annotations.Nullable;

/**
 * Reloadable registry of skyblock configuration: island profiles (first match wins), island
 * styles and the dimension table, all from data packs. The dimension map is keyed by dimension id.
 */
public final class SkyblockData {

    private static final Gson GSON = new Gson();

    /**
     * These tables are only ever replaced whole, never changed in place, so a reader that reads a
     * field once works on one consistent snapshot.
     */
    private static volatile List<IslandProfile> profiles = List.of();
    private static volatile Map<Palette, Palette.Resolved> palettes = Map.of();
    private static volatile Map<ResourceLocation, DimensionSettings> dimensions = Map.of();
    private static volatile List<StyleEntry> styles = List.of();

    /** Cached live registries, set on a reload and on server start, cleared on server stop. */
    private static volatile RegistryAccess registries;

    /** Per-structure caches, cleared on reload and whenever the registries change.
     * ConcurrentHashMap: they may be read from several worldgen threads at once. */
    private static final Map<Structure, Integer> REACH = new ConcurrentHashMap<>();
    /**
     * Same lifetime as REACH: every setRegistries call and every profile or dimension reload
     * clears both.
     */
    private static final Map<Structure, Boolean> LEVEL = new ConcurrentHashMap<>();

    /** A loaded island style with its id and resolved form. */
    private record StyleEntry(ResourceLocation id, IslandStyle style, IslandStyle.Resolved resolved) {}

    private SkyblockData() {}

    /** The island style for a profile, or null: {@code "none"} means none, {@code "auto"} picks
     * the highest-priority style whose biome list matches {@code biome}, anything else is looked
     * up by id. Unknown style ids resolve to none. */
    public static @Nullable IslandStyle.Resolved style(IslandProfile profile,
            @Nullable Holder<Biome> biome) {
        String wanted = profile.style();
        if ("none".equals(wanted)) return null;
        var all = styles; // one snapshot for the whole lookup
        if (!"auto".equals(wanted)) {
            // tryParse gives null for a malformed id, and equals(null) is false, so such a style
            // name resolves to no style.
            ResourceLocation id = ResourceLocation.tryParse(wanted);
            for (var e : all) if (e.id().equals(id)) return e.resolved();
            return null; // unknown id: no style
        }
        // A biome with no registry key has a null id, so only a "*" entry can match it; tag
        // patterns are not tested.
        ResourceLocation id = biome == null ? null : biome.unwrapKey().map(k -> k.location()).orElse(null);
        for (var e : all) {
            for (String b : e.style().biomes()) {
                // Styles are sorted by descending priority, then by id, so the first hit is the
                // highest-priority style, with ties going to the lower id string.
                if (b.equals("*") || (id != null && matchesBiome(b, id, biome))) return e.resolved();
            }
        }
        return null; // no style covers this biome
    }

    /** The resolved form of a palette, cached when a loaded profile uses it. */
    public static Palette.Resolved palette(Palette palette) {
        return resolved(palette);
    }

    /** Cache the live registries. Called on a /reload and on server start, cleared on server stop. */
    public static void setRegistries(@Nullable RegistryAccess access) {
        // The per-structure caches depend on the registries, so drop them.
        registries = access;
        REACH.clear();
        LEVEL.clear();
    }

    public static RegistryAccess registries() {
        return registries;
    }

    public static @Nullable DimensionSettings dimension(ResourceKey<Level> key) {
        // Only the location is compared, so the key's registry part plays no role.
        return dimensions.get(key.location());
    }

    public static Map<ResourceLocation, DimensionSettings> dimensions() {
        return dimensions;
    }

    public static List<IslandProfile> profiles() {
        return profiles;
    }

    /** The base palette of a profile, resolved. */
    public static Palette.Resolved palette(IslandProfile profile) {
        return resolved(profile.palette());
    }

    /** The palette a profile uses on {@code biome}: the first overlay whose biome list matches,
     * else the base palette. Palettes of loaded profiles are resolved once per reload. */
    public static Palette.Resolved palette(IslandProfile profile, Holder<Biome> biome) {
        // A null biome skips all overlays and yields the base palette.
        if (biome != null) {
            ResourceLocation id = biome.unwrapKey().map(k -> k.location()).orElse(null);
            for (IslandProfile.BiomePalette bp : profile.biomePalettes()) {
                for (String b : bp.biomes()) {
                    if (b.equals("*") || (id != null && matchesBiome(b, id, biome))) {
                        return resolved(bp.palette());
                    }
                }
            }
        }
        return resolved(profile.palette());
    }

    private static Palette.Resolved resolved(Palette p) {
        // The lookup is by identity, so a Palette that is equal to a loaded one but is a different
        // instance misses and is resolved anew on every call.
        Palette.Resolved r = palettes.get(p);
        return r != null ? r : new Palette.Resolved(p); // not from a loaded profile
    }

    /** The first profile whose structure list matches, {@link IslandProfile#SKIP_PROFILE} for an
     * unregistered structure, or null when none matches. Biomes are not considered. */
    public static IslandProfile direct(Holder<Structure> structure) {
        ResourceLocation id = structure.unwrapKey().map(k -> k.location()).orElse(null);
        // A structure without a registry key can match no id or tag pattern, so it is skipped
        // outright rather than treated as unmatched.
        if (id == null) return IslandProfile.SKIP_PROFILE;
        for (IslandProfile p : profiles) {
            for (String s : p.structures()) {
                if (matches(s, id, structure::is)) return p;
            }
        }
        return null; // no profile matches
    }

    /** The first profile whose fallback biome list matches (or {@link IslandProfile#SKIP_PROFILE}). */
    public static IslandProfile fallback(Holder<Biome> biome) {
        ResourceLocation id = biome.unwrapKey().map(ResourceKey::location).orElse(null);
        for (IslandProfile p : profiles) {
            for (String b : p.fallbackBiomes()) {
                if (b.equals("*") || (id != null && matchesBiome(b, id, biome))) return p;
            }
        }
        return IslandProfile.SKIP_PROFILE;
    }

    /** The reach for a structure: the matching direct profile's reach, or otherwise the maximum
     * reach of any profile with fallback biomes. 0 without registries or dimension settings. */
    public static int reach(Structure structure) {
        var access = registries;
        // Nothing is cached while this guard applies, so the first call after registries and
        // dimensions are both present computes the real value.
        if (access == null || dimensions.isEmpty()) return 0;
        return REACH.computeIfAbsent(structure, s -> {
            Holder<Structure> holder = access.registryOrThrow(Registries.STRUCTURE).wrapAsHolder(s);
            IslandProfile p = direct(holder);
            // SKIP_PROFILE is not null, so an unregistered structure takes its reach from
            // SKIP_PROFILE.
            if (p != null) return p.reach();
            // For example, fallback profiles with reach 3 and 5 and a non-fallback profile with
            // reach 9 give 5.
            int max = 0;
            for (IslandProfile f : profiles) {
                if (!f.fallbackBiomes().isEmpty()) max = Math.max(max, f.reach());
            }
            return max;
        });
    }

    /** The level flag for a structure: the matching direct profile's flag, or otherwise whether any
     * profile with fallback biomes levels. False without registries or dimension settings. */
    public static boolean level(Structure structure) {
        var access = registries;
        if (access == null || dimensions.isEmpty()) return false;
        return LEVEL.computeIfAbsent(structure, s -> {
            IslandProfile p = direct(access.registryOrThrow(Registries.STRUCTURE).wrapAsHolder(s));
            if (p != null) return p.level();
            for (IslandProfile f : profiles) {
                if (!f.fallbackBiomes().isEmpty() && f.level()) return true;
            }
            return false;
        });
    }

    /** Per-thread level height, computed lazily on first use and shared by every later call while
     * a level region is active. */
    private static final ThreadLocal<int[]> LEVEL_HEIGHT = new ThreadLocal<>();

    /** Start or end a level region for the current thread. */
    public static void beginLevel(boolean on) {
        // MIN_VALUE marks the height as not yet computed; a supplier that itself returns MIN_VALUE
        // is therefore called again on every use.
        if (on) LEVEL_HEIGHT.set(new int[] {Integer.MIN_VALUE});
        else LEVEL_HEIGHT.remove();
    }

    /** True inside a level region on the current thread. */
    public static boolean levelActive() {
        return LEVEL_HEIGHT.get() != null;
    }

    /** The level height for the current placement: computed once by {@code compute} and reused by
     * every later call, or {@code compute} directly outside a level region. */
    public static int levelHeight(IntSupplier compute) {
        int[] h = LEVEL_HEIGHT.get();
        // Outside a level region nothing is cached, and the supplier runs on every call.
        if (h == null) return compute.getAsInt();
        if (h[0] == Integer.MIN_VALUE) h[0] = compute.getAsInt();
        return h[0];
    }

    private static boolean matches(String pattern, ResourceLocation id, Predicate<TagKey<Structure>> inTag) {
        if (pattern.startsWith("#")) {
            // For example, "#minecraft:village" tests the tag minecraft:village; a malformed tag
            // id matches nothing.
            ResourceLocation tag = ResourceLocation.tryParse(pattern.substring(1));
            return tag != null && inTag.test(TagKey.create(Registries.STRUCTURE, tag));
        }
        return wildcard(pattern, id);
    }

    /** {@code #tag} is a biome tag check; otherwise the pattern is a wildcard match on the id. */
    private static boolean matchesBiome(String pattern, ResourceLocation id, Holder<Biome> biome) {
        if (pattern.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.tryParse(pattern.substring(1));
            return tag != null && biome.is(TagKey.create(Registries.BIOME, tag));
        }
        return wildcard(pattern, id);
    }

    /** A trailing {@code *} turns the pattern into a prefix match on the full id. */
    static boolean wildcard(String pattern, ResourceLocation id) {
        // For example, "minecraft:village_*" matches "minecraft:village_plains". A "*" anywhere
        // but at the end is compared literally.
        if (pattern.endsWith("*")) {
            return id.toString().startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return pattern.equals(id.toString());
    }

    /** Reload listener that decodes one folder's JSON files and hands the map to {@code sink}. */
    static final class Loader<T> extends SimpleJsonResourceReloadListener {

        private final String folder;
        private final Codec<T> codec;
        private final Consumer<Map<ResourceLocation, T>> sink;

        Loader(String folder, Codec<T> codec, Consumer<Map<ResourceLocation, T>> sink) {
            super(GSON, folder);
            this.folder = folder;
            this.codec = codec;
            this.sink = sink;
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager,
                ProfilerFiller profiler) {
            // A file that fails to decode is logged and dropped; the remaining files of the folder
            // still load.
            sink.accept(decode(codec, files,
                    (file, err) -> ArcadiaSkyblock.LOGGER.error("Bad {} file {}, left out: {}", folder, file, err)));
        }
    }

    /** Decode every file with {@code codec}, dropping the ones that fail (reported via {@code bad}). */
    static <T> Map<ResourceLocation, T> decode(Codec<T> codec, Map<ResourceLocation, JsonElement> files,
            BiConsumer<ResourceLocation, String> bad) {
        // The HashMap has no useful order; each sink sorts or keys the result itself.
        Map<ResourceLocation, T> out = new HashMap<>();
        files.forEach((id, json) -> codec.parse(JsonOps.INSTANCE, json)
                .ifSuccess(v -> out.put(id, v))
                .ifError(err -> bad.accept(id, err.message())));
        return out;
    }

    static Loader<IslandProfile> profileLoader() {
        return new Loader<>("island_profiles", IslandProfile.CODEC, map -> {
            // Sorted by descending priority, then by id string, so the first-match order never
            // depends on file order. For example, priority 10 comes before priority 0, and "a:x"
            // comes before "b:x" at equal priority.
            List<IslandProfile> list = map.entrySet().stream()
                    .sorted(Comparator.<Map.Entry<ResourceLocation, IslandProfile>>comparingInt(e -> e.getValue().priority())
                            .reversed().thenComparing(e -> e.getKey().toString()))
                    .map(Map.Entry::getValue)
                    .toList();
            // Resolve each palette once per reload.
            Map<Palette, Palette.Resolved> resolved = new IdentityHashMap<>();
            // The map is keyed by identity to match the lookup in resolved(). A palette instance
            // shared by several profiles is resolved once.
            for (IslandProfile p : list) {
                resolved.put(p.palette(), new Palette.Resolved(p.palette()));
                for (var bp : p.biomePalettes()) resolved.put(bp.palette(), new Palette.Resolved(bp.palette()));
            }
            // The palettes are published before the profiles, so a reader that sees the new
            // profiles also finds their resolved palettes.
            palettes = resolved;
            profiles = List.copyOf(list);
            // Reach and level are derived from the profile list and would otherwise keep the old
            // values.
            REACH.clear();
            LEVEL.clear();
            ShellCache.clear(); // profiles changed, shells may too
            ArcadiaSkyblock.LOGGER.info("Loaded {} island profiles", list.size());
        });
    }

    /** First dimension file per dimension wins (id order), later files for the same dimension are
     * reported via {@code ignored} (new file, kept file). */
    static Map<ResourceLocation, DimensionSettings> byDimension(Map<ResourceLocation, DimensionSettings> files,
            BiConsumer<ResourceLocation, ResourceLocation> ignored) {
        Map<ResourceLocation, DimensionSettings> byDim = new HashMap<>();
        Map<ResourceLocation, ResourceLocation> fileOf = new HashMap<>();
        List<ResourceLocation> ids = new ArrayList<>(files.keySet());
        // The ids are sorted first so "first file wins" is deterministic. For example, if a:sky
        // and b:sky set the same dimension, a:sky is kept and b:sky is reported.
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation id : ids) {
            DimensionSettings d = files.get(id);
            // putIfAbsent returns the file already holding this dimension, or null if this file is
            // the first.
            ResourceLocation kept = fileOf.putIfAbsent(d.dimension(), id);
            if (kept == null) byDim.put(d.dimension(), d);
            else ignored.accept(id, kept);
        }
        return byDim;
    }

    static Loader<IslandStyle> styleLoader() {
        return new Loader<>("island_styles", IslandStyle.CODEC, map -> {
            List<StyleEntry> list = new ArrayList<>();
            map.forEach((id, s) -> list.add(new StyleEntry(id, s, new IslandStyle.Resolved(s))));
            // Same ordering rule as the profiles, so style() can stop at the first match.
            list.sort(Comparator.<StyleEntry>comparingInt(e -> e.style().priority()).reversed()
                    .thenComparing(e -> e.id().toString()));
            // Reach and level do not read styles, so only the shell cache is cleared.
            styles = List.copyOf(list);
            ShellCache.clear(); // styles changed, shells may too
            ArcadiaSkyblock.LOGGER.info("Loaded {} island styles", list.size());
        });
    }

    static Loader<DimensionSettings> dimensionLoader() {
        return new Loader<>("skyblock_dimensions", DimensionSettings.CODEC, map -> {
            Map<ResourceLocation, DimensionSettings> byDim = byDimension(map,
                    (file, kept) -> ArcadiaSkyblock.LOGGER.warn(
                            "Skyblock dimension file {} is ignored: {} sets the same dimension", file, kept));
            dimensions = Map.copyOf(byDim);
            // An empty dimension table makes reach() and level() return their defaults, so cached
            // values must go when the table changes.
            REACH.clear();
            LEVEL.clear();
            ArcadiaSkyblock.LOGGER.info("Loaded settings for {} dimensions", byDim.size());
        });
    }
}
