package com.velvinex.skyblock.shell;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The dressing applied to a shell: silhouette parameters, an optional palette, surface patches, strata bands, cliff
 * blocks, cover skins, flora, hanging pendants, snow and entrance components. Decoded from data by {@link #CODEC};
 * {@link Resolved} parses the block states once.
 *
 * @param biomes biome keys this style serves
 * @param priority resolution order among styles
 * @param palette the style's own palette, if any
 * @param relief micro-relief amplitude (0 disables)
 * @param crags crag strength (0 disables)
 * @param satellites how many satellites to place; 0 disables
 * @param patches regional surface overlays
 * @param strata stacked rock bands; empty disables
 * @param strataHeight blocks per band
 * @param cliff cliff blocks; empty disables
 * @param cover surface skins; empty disables
 * @param flora growths over the caps
 * @param hanging pendants under the island or on its wall
 * @param snow whether the caps are snowy
 * @param entrance entrance components; see {@link Entrance}
 */
public record IslandStyle(
        List<String> biomes,
        int priority,
        Optional<Palette> palette,
        float relief,
        float crags,
        int satellites,
        List<Patch> patches,
        Palette.Weighted strata,
        int strataHeight,
        Palette.Weighted cliff,
        List<Cover> cover,
        List<Flora> flora,
        List<Hang> hanging,
        boolean snow,
        Entrance entrance
) {
    /** A regional surface overlay on a noise field of the given scale and threshold. */
    public record Patch(String block, float scale, float threshold) {
        /**
         * Range-limited fields reject out-of-range values when decoding instead of clamping them.
         * An omitted field takes the default shown.
         */
        public static final Codec<Patch> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("block").forGetter(Patch::block),
                Codec.floatRange(1f, 128f).optionalFieldOf("scale", 9f).forGetter(Patch::scale),
                Codec.floatRange(-1f, 1f).optionalFieldOf("threshold", 0.3f).forGetter(Patch::threshold)
        ).apply(instance, Patch::new));
    }

    /** A skin of {@code block} over the surface, shaped by density, noise scale and threshold. */
    public record Cover(String block, float density, float scale, float threshold) {
        public static final Codec<Cover> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("block").forGetter(Cover::block),
                Codec.floatRange(0f, 1f).optionalFieldOf("density", 0.2f).forGetter(Cover::density),
                Codec.floatRange(1f, 128f).optionalFieldOf("scale", 7f).forGetter(Cover::scale),
                Codec.floatRange(-1f, 1f).optionalFieldOf("threshold", -1f).forGetter(Cover::threshold)
        ).apply(instance, Cover::new));
    }

    /** A rolled growth over the caps: log, leaves and optional accent blocks with height, size and spacing limits. */
    public record Flora(String kind, String log, String leaves, Optional<String> accent, int minHeight, int maxHeight, int size, int spacing, float chance, int minEdge, int minPiece) {
        /**
         * Block ids are plain strings here. They are parsed only when the style is resolved, and
         * an entry whose log or leaves fail to parse is dropped then.
         */
        public static final Codec<Flora> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("kind").forGetter(Flora::kind),
                Codec.STRING.optionalFieldOf("log", "minecraft:oak_log").forGetter(Flora::log),
                Codec.STRING.optionalFieldOf("leaves", "minecraft:oak_leaves").forGetter(Flora::leaves),
                Codec.STRING.optionalFieldOf("accent").forGetter(Flora::accent),
                Codec.intRange(1, 48).optionalFieldOf("min_height", 4).forGetter(Flora::minHeight),
                Codec.intRange(1, 48).optionalFieldOf("max_height", 7).forGetter(Flora::maxHeight),
                Codec.intRange(0, 12).optionalFieldOf("size", 2).forGetter(Flora::size),
                Codec.intRange(2, 64).optionalFieldOf("spacing", 9).forGetter(Flora::spacing),
                Codec.floatRange(0f, 1f).optionalFieldOf("chance", 0.5f).forGetter(Flora::chance),
                Codec.intRange(0, 16).optionalFieldOf("min_edge", 3).forGetter(Flora::minEdge),
                Codec.intRange(0, 16).optionalFieldOf("min_piece", 3).forGetter(Flora::minPiece)
        ).apply(instance, Flora::new));
    }

    /** A pendant: a run of {@code block} hanging from the underside (or, for kind {@code wall}, off the wall), with an optional tip. */
    public record Hang(String kind, String block, Optional<String> tip, float chance, int minLength, int maxLength) {
        /**
         * kind defaults to "under". Only the exact string "wall" is treated differently when
         * resolved, so any other value acts as an under-hang.
         */
        public static final Codec<Hang> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("kind", "under").forGetter(Hang::kind),
                Codec.STRING.fieldOf("block").forGetter(Hang::block),
                Codec.STRING.optionalFieldOf("tip").forGetter(Hang::tip),
                Codec.floatRange(0f, 1f).optionalFieldOf("chance", 0.03f).forGetter(Hang::chance),
                Codec.intRange(1, 32).optionalFieldOf("min_length", 1).forGetter(Hang::minLength),
                Codec.intRange(1, 32).optionalFieldOf("max_length", 3).forGetter(Hang::maxLength)
        ).apply(instance, Hang::new));
    }

    /** Shell-supplied entrance components; each may carry block state properties ({@code [property=..]}). */
    public record Entrance(String post, String lamp, String light) {
        /**
         * This one instance is both the default for a missing entrance object and the per-field
         * fallback, so a partly given entrance fills its gaps with the same blocks.
         */
        public static final Entrance DEFAULT = new Entrance(
                "minecraft:cobblestone_wall", "minecraft:lantern", "minecraft:ochre_froglight");
        public static final Codec<Entrance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("post", DEFAULT.post()).forGetter(Entrance::post),
                Codec.STRING.optionalFieldOf("lamp", DEFAULT.lamp()).forGetter(Entrance::lamp),
                Codec.STRING.optionalFieldOf("light", DEFAULT.light()).forGetter(Entrance::light)
        ).apply(instance, Entrance::new));
    }

    /**
     * Every field is optional. An empty object decodes to a style with no biomes, priority 0, no
     * palette and empty strata, cliff, patches, cover, flora and hanging.
     */
    public static final Codec<IslandStyle> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.listOf().optionalFieldOf("biomes", List.of()).forGetter(IslandStyle::biomes),
            Codec.INT.optionalFieldOf("priority", 0).forGetter(IslandStyle::priority),
            Palette.CODEC.optionalFieldOf("palette").forGetter(IslandStyle::palette),
            Codec.floatRange(0f, 32f).optionalFieldOf("relief", 3f).forGetter(IslandStyle::relief),
            Codec.floatRange(0f, 2f).optionalFieldOf("crags", 0.6f).forGetter(IslandStyle::crags),
            Codec.intRange(0, 32).optionalFieldOf("satellites", 4).forGetter(IslandStyle::satellites),
            Patch.CODEC.listOf().optionalFieldOf("patches", List.of()).forGetter(IslandStyle::patches),
            Palette.Weighted.CODEC.optionalFieldOf("strata", Palette.Weighted.EMPTY).forGetter(IslandStyle::strata),
            Codec.intRange(1, 32).optionalFieldOf("strata_height", 4).forGetter(IslandStyle::strataHeight),
            Palette.Weighted.CODEC.optionalFieldOf("cliff", Palette.Weighted.EMPTY).forGetter(IslandStyle::cliff),
            Cover.CODEC.listOf().optionalFieldOf("cover", List.of()).forGetter(IslandStyle::cover),
            Flora.CODEC.listOf().optionalFieldOf("flora", List.of()).forGetter(IslandStyle::flora),
            Hang.CODEC.listOf().optionalFieldOf("hanging", List.of()).forGetter(IslandStyle::hanging),
            Codec.BOOL.optionalFieldOf("snow", false).forGetter(IslandStyle::snow),
            Entrance.CODEC.optionalFieldOf("entrance", Entrance.DEFAULT).forGetter(IslandStyle::entrance)
    ).apply(instance, IslandStyle::new));

    /** Parses a {@code "id[property=value]"} block state; leaf states come out persistent. Returns null when parsing fails. */
    static BlockState state(String spec) {
        try {
            // The false flag disallows NBT in the spec, so only an id with optional properties is
            // accepted.
            BlockState parsed = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), spec, false).blockState();
            // Leaves are forced persistent so placed foliage is not removed by leaf decay when no
            // log is near.
            return parsed.hasProperty(LeavesBlock.PERSISTENT)
                    ? parsed.setValue(LeavesBlock.PERSISTENT, true) : parsed;
        } catch (CommandSyntaxException | RuntimeException parseFailed) {
            // Any parse failure, checked or unchecked, maps to null, so one bad id in data costs
            // only the entry that names it.
            return null;
        }
    }

    /**
     * A style resolved once per build: block palettes and silhouette parameters, pre-parsed.
     */
    public static final class Resolved {
        final float relief;
        final float crags;
        final int satellites;
        final RPatch[] patches;
        final BlockState[] strata;
        final int strataHeight;
        final BlockState[] cliff;
        final RCover[] cover;
        final RFlora[] flora;
        final RHang[] hanging;
        final boolean snow;
        /**
         * Each of these three is null when its entrance spec fails to parse, and users must allow
         * for that.
         */
        final BlockState post;
        final BlockState lamp;
        final BlockState light;
        /** The style's own palette, or null when it has none. */
        final Palette palette;

        record RPatch(BlockState block, double scale, double threshold) {
        }

        record RCover(BlockState block, double density, double scale, double threshold) {
        }

        record RFlora(Flora spec, BlockState log, BlockState leaves, BlockState accent) {
        }

        record RHang(boolean wall, BlockState block, BlockState tip, double chance, int minLength, int maxLength) {
        }

        /** Resolves the style; entries whose blocks fail to parse are skipped. */
        public Resolved(IslandStyle s) {
            relief = s.relief();
            crags = s.crags();
            satellites = s.satellites();
            strata = Palette.Resolved.expand(s.strata(), new BlockState[0]);
            strataHeight = s.strataHeight();
            cliff = Palette.Resolved.expand(s.cliff(), new BlockState[0]);
            snow = s.snow();
            post = state(s.entrance().post());
            lamp = state(s.entrance().lamp());
            light = state(s.entrance().light());
            palette = s.palette().orElse(null);
            // Patches, cover, flora and hanging are filtered the same way. An entry is kept only
            // if its required block parses, and surviving entries keep their order.
            List<RPatch> src = new ArrayList<>();
            for (Patch p : s.patches()) {
                BlockState b = state(p.block());
                if (b != null) {
                    src.add(new RPatch(b, p.scale(), p.threshold()));
                }
            }
            patches = src.toArray(new RPatch[0]);
            List<RCover> cv = new ArrayList<>();
            for (Cover c : s.cover()) {
                BlockState b = state(c.block());
                if (b != null) {
                    cv.add(new RCover(b, c.density(), c.scale(), c.threshold()));
                }
            }
            cover = cv.toArray(new RCover[0]);
            List<RFlora> fs = new ArrayList<>();
            for (Flora f : s.flora()) {
                BlockState log = state(f.log());
                BlockState leaves = state(f.leaves());
                // Flora needs both log and leaves. An accent that fails to parse only becomes
                // null, and the flora is kept.
                if (log != null && leaves != null) {
                    fs.add(new RFlora(f, log, leaves, f.accent().map(IslandStyle::state).orElse(null)));
                }
            }
            flora = fs.toArray(new RFlora[0]);
            List<RHang> hs = new ArrayList<>();
            for (Hang h : s.hanging()) {
                BlockState b = state(h.block());
                if (b != null) {
                    // A tip that fails to parse becomes null and the pendant is kept without it.
                    hs.add(new RHang("wall".equals(h.kind()), b,
                            h.tip().map(IslandStyle::state).orElse(null),
                            h.chance(), h.minLength(), h.maxLength()));
                }
            }
            hanging = hs.toArray(new RHang[0]);
        }
    }
}
