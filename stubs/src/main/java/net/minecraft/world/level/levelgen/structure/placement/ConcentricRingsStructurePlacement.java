// Stand-in for Minecraft's ConcentricRingsStructurePlacement: a fixed number of starts on rings around the origin.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import java.util.List;
import java.util.Optional;

public class ConcentricRingsStructurePlacement extends StructurePlacement {
    /**
     * Unlike the game's codec, this one reads only salt, distance, spread and count, with no
     * preferred_biomes or other placement fields, so loaded placements get no offset, full
     * frequency and no exclusion zone.
     */
    public static final MapCodec<ConcentricRingsStructurePlacement> CODEC = RecordCodecBuilder.<ConcentricRingsStructurePlacement>mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("salt", 0).forGetter(StructurePlacement::salt),
            Codec.intRange(0, 1023).fieldOf("distance").forGetter(ConcentricRingsStructurePlacement::distance),
            Codec.intRange(0, 1023).fieldOf("spread").forGetter(ConcentricRingsStructurePlacement::spread),
            Codec.intRange(1, 4095).fieldOf("count").forGetter(ConcentricRingsStructurePlacement::count)
    ).apply(i, (salt, distance, spread, count) -> new ConcentricRingsStructurePlacement(Vec3i.ZERO,
            FrequencyReductionMethod.DEFAULT, 1f, salt, Optional.empty(), distance, spread, count)));

    private final int distance;
    private final int spread;
    private final int count;

    public ConcentricRingsStructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone, int distance, int spread, int count) {
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone);
        this.distance = distance;
        this.spread = spread;
        this.count = count;
    }

    public int distance() {
        return distance;
    }

    public int spread() {
        return spread;
    }

    public int count() {
        return count;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
        List<ChunkPos> positions = state.getRingPositionsFor(this);
        return positions != null && positions.contains(new ChunkPos(x, z));
    }

    @Override
    public StructurePlacementType<?> type() {
        return StructurePlacementType.CONCENTRIC_RINGS;
    }
}
