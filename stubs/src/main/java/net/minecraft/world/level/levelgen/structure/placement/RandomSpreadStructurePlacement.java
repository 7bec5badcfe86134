// Stand-in for Minecraft's RandomSpreadStructurePlacement: one candidate chunk per spacing x spacing cell,
// kept at least separation chunks from the cell's far edge.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Vec3i;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

import java.util.Optional;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    /**
     * Unlike the game's codec, this one reads no frequency_reduction_method or exclusion_zone
     * field, so every loaded placement gets DEFAULT reduction and no exclusion zone.
     */
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.<RandomSpreadStructurePlacement>mapCodec(i -> i.group(
            Vec3i.offsetCodec(16).optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
            Codec.floatRange(0f, 1f).optionalFieldOf("frequency", 1f).forGetter(StructurePlacement::frequency),
            Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt),
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            StringRepresentable.fromEnum(RandomSpreadType::values).optionalFieldOf("spread_type", RandomSpreadType.LINEAR)
                    .forGetter(RandomSpreadStructurePlacement::spreadType)
    ).apply(i, (offset, frequency, salt, spacing, separation, type) -> new RandomSpreadStructurePlacement(offset,
            FrequencyReductionMethod.DEFAULT, frequency, salt, Optional.empty(), spacing, separation, type)))
            .validate(p -> p.spacing <= p.separation ? DataResult.error(() -> "Spacing has to be larger than separation") : DataResult.success(p));

    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone, int spacing, int separation, RandomSpreadType spreadType) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        this(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1f, salt, Optional.empty(), spacing, separation, spreadType);
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public RandomSpreadType spreadType() {
        return spreadType;
    }

    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, spacing);
        int cellZ = Math.floorDiv(z, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, cellX, cellZ, salt());
        int limit = spacing - separation;
        int offX = spreadType.evaluate(random, limit);
        int offZ = spreadType.evaluate(random, limit);
        return new ChunkPos(cellX * spacing + offX, cellZ * spacing + offZ);
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos p = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        return p.x == x && p.z == z;
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.RANDOM_SPREAD;
    }
}
