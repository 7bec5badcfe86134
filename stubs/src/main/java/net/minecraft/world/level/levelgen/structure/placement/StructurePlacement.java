// Stand-in for Minecraft's StructurePlacement: decides which chunks may hold a structure set's starts.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import java.util.Optional;

public abstract class StructurePlacement {
    public static final Codec<StructurePlacement> CODEC = BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec()
            .dispatch(StructurePlacement::type, StructurePlacementType::codec);

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
            int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    public Vec3i locateOffset() {
        return locateOffset;
    }

    public FrequencyReductionMethod frequencyReductionMethod() {
        return frequencyReductionMethod;
    }

    public float frequency() {
        return frequency;
    }

    public int salt() {
        return salt;
    }

    public Optional<ExclusionZone> exclusionZone() {
        return exclusionZone;
    }

    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        return isPlacementChunk(state, x, z) && applyAdditionalChunkRestrictions(x, z, state.getLevelSeed())
                && applyInteractionsWithOtherStructures(state, x, z);
    }

    /** The frequency roll, fixed per chunk and salt. */
    public boolean applyAdditionalChunkRestrictions(int x, int z, long seed) {
        if (frequency >= 1.0f) return true;
        // This stub ignores frequencyReductionMethod and always makes one nextFloat roll, whereas
        // the game chooses the roll by reduction method, so LEGACY_TYPE placements can differ.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureWithSalt(seed, x, z, salt);
        return random.nextFloat() < frequency;
    }

    /** False when the exclusion zone's set has a structure chunk within its chunk count. */
    public boolean applyInteractionsWithOtherStructures(ChunkGeneratorStructureState state, int x, int z) {
        if (exclusionZone.isEmpty() || !exclusionZone.get().otherSet().isBound()) return true;
        StructurePlacement other = exclusionZone.get().otherSet().value().placement();
        int d = exclusionZone.get().chunkCount();
        for (int dx = -d; dx <= d; dx++) {
            for (int dz = -d; dz <= d; dz++) {
                // Only isPlacementChunk is checked here, so the other set's frequency roll and
                // exclusion zone are skipped, whereas the game checks that set's full
                // isStructureChunk over this range.
                if (other.isPlacementChunk(state, x + dx, z + dz)) return false;
            }
        }
        return true;
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z);

    public BlockPos getLocatePos(ChunkPos chunk) {
        return new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()).offset(locateOffset.getX(), locateOffset.getY(), locateOffset.getZ());
    }

    public abstract StructurePlacementType<?> type();

    public enum FrequencyReductionMethod {
        DEFAULT, LEGACY_TYPE_1, LEGACY_TYPE_2, LEGACY_TYPE_3
    }

    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
    }
}
