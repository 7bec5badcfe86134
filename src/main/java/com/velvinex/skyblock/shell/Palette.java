/*
 * Describes configurable block pools for island mass, decoded from JSON-style data in which an
 * entry is either a bare id or an id with a weight. Resolved turns the pools into block-state
 * arrays in which each block repeats weight times, so a uniform random index gives a weighted
 * choice. Resolution also lets empty top, filler and under pools borrow the body pool, sets depths
 * to zero for unset pools, and chooses a non-falling body block for holdable to use as a
 * replacement.
 */
package com.velvinex.skyblock.shell;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Weighted block pools for island mass: top, filler, body, an under layer,
 * accents and an optional stair block. A weight of {@code 2} doubles an
 * entry's chance, so {@code {"block": "minecraft:podzol", "weight": 2}}
 * makes it twice as likely as any weight-1 entry.
 */
public record Palette(Weighted top, int topDepth,
                      Weighted filler, int fillerDepth,
                      Weighted body,
                      Weighted under, int underDepth,
                      Weighted accents, float accentChance,
                      Optional<ResourceLocation> stairs) {

    /**
     * One grass over three dirt over stone, with a cobblestone under layer two deep, no accents
     * and the default stairs.
     */
    public static final Palette STONE = new Palette(
            Weighted.of("minecraft:grass_block"), 1,
            Weighted.of("minecraft:dirt"), 3,
            Weighted.of("minecraft:stone"),
            Weighted.of("minecraft:cobblestone"), 2,
            Weighted.EMPTY, 0f,
            Optional.empty());

    /** Weighted pool: bare id, {"block", "weight"}, or list of either. */
    public record Weighted(List<Entry> entries) {
        public record Entry(ResourceLocation block, int weight) {
            static final Codec<Entry> FULL = RecordCodecBuilder.create(i -> i.group(
                    ResourceLocation.CODEC.fieldOf("block").forGetter(Entry::block),
                    Codec.intRange(1, 10000).optionalFieldOf("weight", 1).forGetter(Entry::weight)
            ).apply(i, Entry::new));

            /**
             * Decoding accepts a bare id as weight 1. Encoding writes weight-1 entries back as
             * bare ids and all others as objects, so the weight survives a round trip.
             */
            static final Codec<Entry> CODEC = Codec.either(ResourceLocation.CODEC, FULL)
                    .xmap(e -> e.map(id -> new Entry(id, 1), x -> x),
                            x -> x.weight == 1 ? Either.left(x.block) : Either.right(x));
        }

        public static final Weighted EMPTY = new Weighted(List.of());

        /**
         * A pool decodes from a single entry or a list. A one-entry pool encodes as that single
         * entry.
         */
        public static final Codec<Weighted> CODEC = Codec.either(Entry.CODEC, Entry.CODEC.listOf())
                .xmap(e -> new Weighted(e.map(List::of, l -> l)),
                        w -> w.entries.size() == 1 ? Either.left(w.entries.getFirst()) : Either.right(w.entries));

        /**
         * Each id becomes an entry of weight 1.
         */
        public static Weighted of(String... ids) {
            List<Entry> list = new ArrayList<>();
            for (String id : ids) {
                list.add(new Entry(ResourceLocation.parse(id), 1));
            }
            return new Weighted(list);
        }

        boolean isEmpty() {
            return entries.isEmpty();
        }
    }

    /**
     * Only body is required. The other pools default to empty, depths are range-checked, and
     * accent_chance must lie within 0 to 1.
     */
    public static final Codec<Palette> CODEC = RecordCodecBuilder.create(i -> i.group(
            Weighted.CODEC.optionalFieldOf("top", Weighted.EMPTY).forGetter(Palette::top),
            Codec.intRange(0, 16).optionalFieldOf("top_depth", 1).forGetter(Palette::topDepth),
            Weighted.CODEC.optionalFieldOf("filler", Weighted.EMPTY).forGetter(Palette::filler),
            Codec.intRange(0, 32).optionalFieldOf("filler_depth", 3).forGetter(Palette::fillerDepth),
            Weighted.CODEC.fieldOf("body").forGetter(Palette::body),
            Weighted.CODEC.optionalFieldOf("under", Weighted.EMPTY).forGetter(Palette::under),
            Codec.intRange(0, 32).optionalFieldOf("under_depth", 2).forGetter(Palette::underDepth),
            Weighted.CODEC.optionalFieldOf("accents", Weighted.EMPTY).forGetter(Palette::accents),
            Codec.floatRange(0, 1).optionalFieldOf("accent_chance", 0f).forGetter(Palette::accentChance),
            ResourceLocation.CODEC.optionalFieldOf("stairs").forGetter(Palette::stairs)
    ).apply(i, Palette::new));

    /** Palette with blocks resolved and expanded by weight; unknown ids are
     *  skipped, and a pool with no known block falls back to the body pool. */
    public static final class Resolved {
        final BlockState[] top;
        final BlockState[] filler;
        final BlockState[] body;
        final BlockState[] under;
        final BlockState[] accents;
        final BlockState stable;
        final BlockState stairs;
        final int topDepth;
        final int fillerDepth;
        final int underDepth;
        final float accentChance;

        public Resolved(Palette p) {
            // Body falls back to plain stone. The top, filler and under pools fall back to the
            // body array itself, shared by reference.
            body = expand(p.body, new BlockState[] {Blocks.STONE.defaultBlockState()});
            top = expand(p.top, body);
            filler = expand(p.filler, body);
            under = expand(p.under, body);
            // Accents fall back to an empty array, which forces accentChance to zero below.
            accents = expand(p.accents, new BlockState[0]);
            // An unset pool gets depth zero, so its layer takes no space. With no top pool,
            // ArrivalIsland starts filler at k = 0.
            topDepth = p.top.isEmpty() ? 0 : p.topDepth;
            fillerDepth = p.filler.isEmpty() ? 0 : p.fillerDepth;
            underDepth = p.under.isEmpty() ? 0 : p.underDepth;
            accentChance = accents.length == 0 ? 0f : p.accentChance;
            // The first body block that does not fall becomes the stable block. If every body
            // block falls, for example a body of only sand, stone is used.
            BlockState firstStable = Blocks.STONE.defaultBlockState();
            for (BlockState s : body) {
                if (!(s.getBlock() instanceof FallingBlock)) {
                    firstStable = s;
                    break;
                }
            }
            stable = firstStable;
            // When the configured id does not resolve to a StairBlock, stone brick stairs are used
            // instead.
            Block stair = p.stairs.map(BuiltInRegistries.BLOCK::get).orElse(Blocks.STONE_BRICK_STAIRS);
            stairs = stair instanceof StairBlock ? stair.defaultBlockState() : Blocks.STONE_BRICK_STAIRS.defaultBlockState();
        }

        /**
         * Weights [podzol 2, dirt 1] expand to [podzol, podzol, dirt], so picking index % 3
         * chooses podzol two times in three. Unknown ids and air are skipped. If nothing remains,
         * the fallback array itself is returned.
         */
        static BlockState[] expand(Weighted w, BlockState[] fallback) {
            List<BlockState> out = new ArrayList<>();
            for (Weighted.Entry e : w.entries) {
                Block b = BuiltInRegistries.BLOCK.getOptional(e.block()).orElse(null);
                if (b == null || b == Blocks.AIR) {
                    continue;
                }
                for (int k = 0; k < e.weight(); k++) {
                    out.add(b.defaultBlockState());
                }
            }
            return out.isEmpty() ? fallback : out.toArray(new BlockState[0]);
        }

        /** A block that can hang unsupported: gravity blocks become their
         *  stable counterparts. */
        BlockState holdable(BlockState s) {
            // Non-falling blocks pass through unchanged. Sand maps to sandstone, red sand to red
            // sandstone and gravel to stone, and any other falling block becomes the stable block.
            if (!(s.getBlock() instanceof FallingBlock)) {
                return s;
            }
            Block b = s.getBlock();
            if (b == Blocks.SAND || b == Blocks.SUSPICIOUS_SAND) {
                return Blocks.SANDSTONE.defaultBlockState();
            }
            if (b == Blocks.RED_SAND) {
                return Blocks.RED_SANDSTONE.defaultBlockState();
            }
            if (b == Blocks.GRAVEL || b == Blocks.SUSPICIOUS_GRAVEL) {
                return Blocks.STONE.defaultBlockState();
            }
            return stable;
        }
    }
}
