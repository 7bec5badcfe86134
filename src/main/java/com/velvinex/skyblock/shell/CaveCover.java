package com.velvinex.skyblock.shell;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks scattered on the floor, ceiling and as props of a cave, each list with its
 * chance. Unknown blocks and air are skipped.
 */
public record CaveCover(List<Pick> floor, float floorChance,
                        List<Pick> ceiling, float ceilingChance,
                        List<Pick> props, float propChance) {

    /**
     * One block of a list with a weight: the block is repeated that many times when the
     * list is expanded. A plain string is a pick of weight 1.
     */
    public record Pick(String block, int weight) {
        static final Codec<Pick> FULL = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("block").forGetter(Pick::block),
                Codec.intRange(1, 10000).optionalFieldOf("weight", 1).forGetter(Pick::weight)
        ).apply(i, Pick::new));

        /**
         * Decoding tries a bare string first and reads it as weight 1. Encoding writes weight 1
         * back as a bare string, so both forms round-trip. A weight outside 1 to 10000 fails
         * decoding.
         */
        public static final Codec<Pick> CODEC =
                Codec.either(Codec.STRING, FULL).xmap(
                        e -> e.map(s -> new Pick(s, 1), p -> p),
                        p -> p.weight == 1 ? Either.left(p.block) : Either.right(p));
    }

    public static final CaveCover NONE = new CaveCover(List.of(), 0f, List.of(), 0f, List.of(), 0f);

    /**
     * Omitted chances decode as 1, 1 and 0.02, not as NONE's zeros. With all lists empty, the
     * cover still resolves to null.
     */
    public static final Codec<CaveCover> CODEC = RecordCodecBuilder.create(i -> i.group(
            Pick.CODEC.listOf().optionalFieldOf("floor", List.of()).forGetter(CaveCover::floor),
            Codec.floatRange(0f, 1f).optionalFieldOf("floor_chance", 1f).forGetter(CaveCover::floorChance),
            Pick.CODEC.listOf().optionalFieldOf("ceiling", List.of()).forGetter(CaveCover::ceiling),
            Codec.floatRange(0f, 1f).optionalFieldOf("ceiling_chance", 1f).forGetter(CaveCover::ceilingChance),
            Pick.CODEC.listOf().optionalFieldOf("props", List.of()).forGetter(CaveCover::props),
            Codec.floatRange(0f, 1f).optionalFieldOf("prop_chance", 0.02f).forGetter(CaveCover::propChance)
    ).apply(i, CaveCover::new));

    /** Expanded picks; {@link #resolve()} yields null when all lists are empty. */
    record Resolved(BlockState[] floor, float floorChance,
                    BlockState[] ceiling, float ceilingChance,
                    BlockState[] props, float propChance) {}

    Resolved resolve() {
        Resolved r = new Resolved(expand(floor), floorChance,
            expand(ceiling), ceilingChance, expand(props), propChance);
        // Null lets callers skip a cover that has nothing to place with a single check.
        return r.floor.length == 0 && r.ceiling.length == 0 && r.props.length == 0 ? null : r;
    }

    /** Unknown blocks and air are dropped; weights expand to repeats. */
    private static BlockState[] expand(List<Pick> picks) {
        List<BlockState> out = new ArrayList<>();
        for (Pick p : picks) {
            BlockState s = IslandStyle.state(p.block());
            if (s == null || s.isAir()) continue;
            // The repeats make a uniform pick from the array weighted: weights 3 and 1 give
            // chances of 3/4 and 1/4.
            for (int k = 0; k < p.weight(); k++) out.add(s);
        }
        return out.toArray(new BlockState[0]);
    }
}
