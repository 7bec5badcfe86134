package com.velvinex.skyblock.shell;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

/**
 * What an island looks like for the structures it lists: placement mode, interior,
 * shell sizes and palette, with further settings in {@link Extra}.
 */
public record IslandProfile(List<String> structures, List<String> fallbackBiomes,
                            int priority, Mode mode, Interior interior, int padding,
                            int closing, int depth, float depthRatio, int cover, boolean entrance,
                            boolean fillPieces, Palette palette, Extra extra) {

    /** Placement: on the surface, buried, in a basin, skipped, or chosen automatically. */
    public enum Mode implements StringRepresentable {
        SURFACE, BURIED, BASIN, SKIP, AUTO;
        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);
        /**
         * Names are lower-cased with Locale.ROOT, so configs use "surface", "auto" and so on
         * whatever the system locale.
         */
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    /** The interior: solid ground or a cave. */
    public enum Interior implements StringRepresentable {
        SOLID, CAVE;
        public static final Codec<Interior> CODEC = StringRepresentable.fromEnum(Interior::values);
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Which ground level is read: the lowest, the highest, the bottom, or the largest step. */
    public enum Ground implements StringRepresentable {
        LOWEST, HIGHEST, BOTTOM, LARGEST;
        public static final Codec<Ground> CODEC = StringRepresentable.fromEnum(Ground::values);
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * A basin: its fluid, an optional fluid level, rim and wall widths, whether it is a
     * bowl, and its spill.
     */
    public record Basin(ResourceLocation fluid, Optional<Integer> level, int rim, int wall,
                        boolean bowl, int spill) {
        /**
         * These are the same values as the codec's defaults, so an empty basin object decodes
         * equal to WATER.
         */
        public static final Basin WATER = new Basin(
            ResourceLocation.withDefaultNamespace("water"), Optional.empty(), 1, 2, false, 0);
        /**
         * The fluid level has no range check; when it is absent it stays empty.
         */
        public static final Codec<Basin> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.optionalFieldOf("fluid", WATER.fluid).forGetter(Basin::fluid),
            Codec.INT.optionalFieldOf("level").forGetter(Basin::level),
            Codec.intRange(0, 8).optionalFieldOf("rim", 1).forGetter(Basin::rim),
            Codec.intRange(1, 8).optionalFieldOf("wall", 2).forGetter(Basin::wall),
            Codec.BOOL.optionalFieldOf("bowl", false).forGetter(Basin::bowl),
            Codec.intRange(0, 8).optionalFieldOf("spill", 0).forGetter(Basin::spill)
        ).apply(i, Basin::new));
    }

    /** A palette used for the listed biomes. */
    public record BiomePalette(List<String> biomes, Palette palette) {
        /**
         * Both fields are required; a biome palette missing either one fails decoding.
         */
        public static final Codec<BiomePalette> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().fieldOf("biomes").forGetter(BiomePalette::biomes),
            Palette.CODEC.fieldOf("palette").forGetter(BiomePalette::palette)
        ).apply(i, BiomePalette::new));
    }

    /** A descent: its pieces, whether it has a ladder, and the landing block. */
    public record Descent(List<String> pieces, boolean ladder, ResourceLocation landing) {
        /**
         * This matches the descent codec's defaults, so an empty descent object decodes equal to
         * NONE.
         */
        public static final Descent NONE = new Descent(List.of(), true, ResourceLocation.withDefaultNamespace("hay_block"));
        public static final Codec<Descent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("pieces", List.of()).forGetter(Descent::pieces),
            Codec.BOOL.optionalFieldOf("ladder", true).forGetter(Descent::ladder),
            ResourceLocation.CODEC.optionalFieldOf("landing", NONE.landing).forGetter(Descent::landing)
        ).apply(i, Descent::new));
    }

    /** Further settings, kept apart so each codec group stays within RecordCodecBuilder's limit. */
    public record Extra(Ground ground, Basin basin, List<BiomePalette> biomePalettes,
                        boolean level, int groundTolerance,
                        Palette.Weighted decorations, float decorationChance, boolean trimBelow,
                        List<String> surfacePieces, Descent descent, int surfaceOffset,
                        String style, boolean stylePalette, CaveCover caveCover) {
        /**
         * Every value here matches the MAP_CODEC default, so a profile with none of the extra keys
         * decodes with an Extra equal to DEFAULT.
         */
        public static final Extra DEFAULT = new Extra(Ground.LOWEST, Basin.WATER, List.of(),
            false, -1, Palette.Weighted.EMPTY, 0f, false, List.of(), Descent.NONE, 0, "auto", false, CaveCover.NONE);
        /** Read from the same object as the profile's own fields. */
        public static final MapCodec<Extra> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ground.CODEC.optionalFieldOf("ground", Ground.LOWEST).forGetter(Extra::ground),
            Basin.CODEC.optionalFieldOf("basin", Basin.WATER).forGetter(Extra::basin),
            BiomePalette.CODEC.listOf().optionalFieldOf("biome_palettes", List.of()).forGetter(Extra::biomePalettes),
            Codec.BOOL.optionalFieldOf("level", false).forGetter(Extra::level),
            Codec.intRange(-1, 256).optionalFieldOf("ground_tolerance", -1).forGetter(Extra::groundTolerance),
            Palette.Weighted.CODEC.optionalFieldOf("decorations", Palette.Weighted.EMPTY).forGetter(Extra::decorations),
            Codec.floatRange(0f, 1f).optionalFieldOf("decoration_chance", 0f).forGetter(Extra::decorationChance),
            Codec.BOOL.optionalFieldOf("trim_below", false).forGetter(Extra::trimBelow),
            Codec.STRING.listOf().optionalFieldOf("surface_pieces", List.of()).forGetter(Extra::surfacePieces),
            Descent.CODEC.optionalFieldOf("descent", Descent.NONE).forGetter(Extra::descent),
            Codec.intRange(-8, 8).optionalFieldOf("surface_offset", 0).forGetter(Extra::surfaceOffset),
            Codec.STRING.optionalFieldOf("style", "auto").forGetter(Extra::style),
            Codec.BOOL.optionalFieldOf("style_palette", false).forGetter(Extra::stylePalette),
            CaveCover.CODEC.optionalFieldOf("cave_cover", CaveCover.NONE).forGetter(Extra::caveCover)
        ).apply(i, Extra::new));
    }

    public List<String> surfacePieces() { return extra.surfacePieces(); }

    /** The fixed style, or {@code auto} by default. */
    public String style() { return extra.style(); }

    /** Whether the style's palette is used. */
    public boolean stylePalette() { return extra.stylePalette(); }

    /**
     * The same profile with the given mode. BURIED forces a solid interior, raises
     * padding, closing and cover and turns entrance and fill_pieces on; BASIN raises
     * padding and closing, turns both off and uses a bottom-ground water bowl.
     */
    public IslandProfile resolvedAs(Mode kind) {
        // Only BURIED and BASIN change more than the mode; SURFACE, SKIP and AUTO keep every other
        // field.
        return switch (kind) {
            // Settings only rise to the minimums: padding 5 becomes 6, while padding 10 stays 10.
            // Extra, and with it the ground setting, is kept.
            case BURIED -> new IslandProfile(structures, fallbackBiomes, priority, kind,
                Interior.SOLID, Math.max(padding, 6), Math.max(closing, 8),
                depth, depthRatio, Math.max(cover, 4), true, true,
                palette, extra);
            // Any configured basin and ground are replaced by a water bowl read from the bottom
            // ground. Interior, cover and all other extra settings are kept.
            case BASIN -> new IslandProfile(structures, fallbackBiomes, priority, kind, interior,
                Math.max(padding, 6), Math.max(closing, 8), depth, depthRatio, cover,
                false, false, palette, new Extra(Ground.BOTTOM, new Basin(Basin.WATER.fluid, Optional.empty(), 1, 3, true, 1),
                    extra.biomePalettes, extra.level, extra.groundTolerance, extra.decorations, extra.decorationChance,
                    extra.trimBelow, extra.surfacePieces, extra.descent, extra.surfaceOffset,
                    extra.style, extra.stylePalette, extra.caveCover));
            // A SKIP profile made here keeps its padding, yet baseReach and reach still return 0
            // and level() returns false.
            default -> new IslandProfile(structures, fallbackBiomes, priority, kind, interior, padding,
                closing, depth, depthRatio, cover, entrance, fillPieces, palette, extra);
        };
    }

    /** Blocks scattered in caves. */
    public CaveCover caveCover() { return extra.caveCover; }
    /** The descent settings. */
    public Descent descent() { return extra.descent; }

    /** Vertical offset of the surface, from -8 to 8. */
    public int surfaceOffset() { return extra.surfaceOffset; }

    /** Whether parts below the ground are trimmed. */
    public boolean trimBelow() { return extra.trimBelow; }

    /** Which ground level is read. */
    public Ground ground() { return extra.ground; }
    /** The basin settings, or the water default when none are given. */
    public Basin basin() { return extra.basin; }

    /** Palettes for specific biomes; empty by default. */
    public List<BiomePalette> biomePalettes() { return extra.biomePalettes; }

    /** The allowed ground spread; -1 by default. */
    public int groundTolerance() { return extra.groundTolerance; }

    /** Whether the ground is leveled; never for skipped profiles. */
    public boolean level() { return extra.level && mode != Mode.SKIP; }

    /** Decorations and their chance. */
    public Palette.Weighted decorations() { return extra.decorations; }
    public float decorationChance() { return extra.decorationChance; }

    /**
     * It lists no structures; with mode SKIP its reach is 0 and level() is false.
     */
    public static final IslandProfile SKIP_PROFILE = new IslandProfile(List.of(), List.of(), 0,
        Mode.SKIP, Interior.SOLID, 0, 0, 0, 0f, 0, false, false, Palette.STONE, Extra.DEFAULT);

    /**
     * Only mode is required, and priority has no range. Extra's keys are read from this same
     * object, so its key names must not clash with these. The default padding of 5 gives a base
     * reach of 5 + 2 + 2 = 9 and a reach of 23; padding 32 gives 50 and 64.
     */
    public static final Codec<IslandProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.listOf().optionalFieldOf("structures", List.of()).forGetter(IslandProfile::structures),
        Codec.STRING.listOf().optionalFieldOf("fallback_biomes", List.of()).forGetter(IslandProfile::fallbackBiomes),
        Codec.INT.optionalFieldOf("priority", 0).forGetter(IslandProfile::priority),
        Mode.CODEC.fieldOf("mode").forGetter(IslandProfile::mode),
        Interior.CODEC.optionalFieldOf("interior", Interior.SOLID).forGetter(IslandProfile::interior),
        Codec.intRange(0, 32).optionalFieldOf("padding", 5).forGetter(IslandProfile::padding),
        Codec.intRange(0, 32).optionalFieldOf("closing", 6).forGetter(IslandProfile::closing),
        Codec.intRange(1, 96).optionalFieldOf("depth", 14).forGetter(IslandProfile::depth),
        Codec.floatRange(0f, 2f).optionalFieldOf("depth_ratio", 0.4f).forGetter(IslandProfile::depthRatio),
        Codec.intRange(0, 32).optionalFieldOf("cover", 4).forGetter(IslandProfile::cover),
        Codec.BOOL.optionalFieldOf("entrance", true).forGetter(IslandProfile::entrance),
        Codec.BOOL.optionalFieldOf("fill_pieces", false).forGetter(IslandProfile::fillPieces),
        Palette.CODEC.optionalFieldOf("palette", Palette.STONE).forGetter(IslandProfile::palette),
        Extra.MAP_CODEC.forGetter(IslandProfile::extra)
    ).apply(i, IslandProfile::new));

    /** Extra reach added on top of the base reach. */
    private static final int ART_REACH = 14;

    /** The base reach: padding plus half of it (at least 2) plus 2; 0 for skipped profiles. */
    public int baseReach() { return mode == Mode.SKIP ? 0 : padding + Math.max(2, padding / 2) + 2; }

    /** The base reach plus {@link #ART_REACH}; 0 for skipped profiles. */
    public int reach() { return mode == Mode.SKIP ? 0 : baseReach() + ART_REACH; }

}
