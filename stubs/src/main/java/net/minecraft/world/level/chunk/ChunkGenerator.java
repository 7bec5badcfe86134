// Stand-in for Minecraft's ChunkGenerator: structure starts per chunk, structure placement in chunks, heights,
// columns and the nearest-structure search.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract int getSeaLevel();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState);

    /** Whether this generator lets the structure generate at all. */
    protected boolean allowsStructure(Holder<Structure> structure) {
        return true;
    }

    /** Makes the chunk's structure starts: for each set whose placement picks the chunk, a weighted structure
     * that generates a valid start there. */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState state, StructureManager structureManager,
            ChunkAccess chunk, StructureTemplateManager templates) {
        ChunkPos pos = chunk.getPos();
        SectionPos section = SectionPos.bottomOf(chunk);
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            StructurePlacement placement = set.value().placement();
            if (!placement.isStructureChunk(state, pos.x, pos.z)) continue;
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
            for (StructureSet.StructureSelectionEntry e : set.value().structures()) {
                if (e.structure().isBound() && allowsStructure(e.structure())) entries.add(e);
            }
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(state.getLevelSeed(), pos.x, pos.z);
            while (!entries.isEmpty()) {
                int total = entries.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
                int roll = random.nextInt(total);
                StructureSet.StructureSelectionEntry pick = entries.getFirst();
                for (StructureSet.StructureSelectionEntry e : entries) {
                    roll -= e.weight();
                    if (roll < 0) {
                        pick = e;
                        break;
                    }
                }
                Structure structure = pick.structure().value();
                // References are always passed as 0; Minecraft passes the count of references the
                // chunk already holds for the structure.
                StructureStart start = structure.generate(registryAccess, this, biomeSource, state.randomState(), templates,
                        state.getLevelSeed(), pos, 0, chunk, structure.biomes()::contains);
                if (start.isValid()) {
                    structureManager.setStartForStructure(section, structure, start, chunk);
                    break;
                }
                entries.remove(pick);
            }
        }
    }

    /** Places the pieces of every start that reaches the chunk, by generation step. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        List<StructureStart> starts = new ArrayList<>(structureManager.startsForStructure(pos, s -> true));
        starts.sort(Comparator.comparing(s -> s.getStructure().step()));
        // Only structure pieces are placed, each start after resetting to the chunk's
        // large-feature seed; Minecraft's decoration also places biome features, seeding each by
        // decoration seed, feature index and step.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        for (StructureStart start : starts) {
            random.setLargeFeatureSeed(level.getSeed(), pos.x, pos.z);
            start.placeInChunk(level, structureManager, this, random, chunkBox, pos);
        }
    }

    /** The nearest start of one of the structures within radius (in placement cells or rings), or null. */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos pos,
            int radius, boolean skipKnown) {
        ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
        Map<StructurePlacement, Set<Holder<Structure>>> byPlacement = new LinkedHashMap<>();
        for (Holder<Structure> holder : structures) {
            for (StructurePlacement placement : state.getPlacementsForStructure(holder)) {
                byPlacement.computeIfAbsent(placement, p -> new LinkedHashSet<>()).add(holder);
            }
        }
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDistance = Double.MAX_VALUE;
        StructureManager structureManager = level.structureManager();
        for (Map.Entry<StructurePlacement, Set<Holder<Structure>>> e : byPlacement.entrySet()) {
            Pair<BlockPos, Holder<Structure>> found = null;
            if (e.getKey() instanceof ConcentricRingsStructurePlacement rings) {
                List<ChunkPos> positions = new ArrayList<>(state.getRingPositionsFor(rings));
                positions.sort(Comparator.comparingDouble(c -> pos.distSqr(rings.getLocatePos(c))));
                for (ChunkPos c : positions) {
                    found = getStructureGeneratingAt(e.getValue(), level, structureManager, skipKnown, rings, c);
                    if (found != null) break;
                }
            } else if (e.getKey() instanceof RandomSpreadStructurePlacement spread) {
                found = nearestInRings(e.getValue(), level, structureManager, skipKnown, spread, pos, radius, state.getLevelSeed());
            }
            if (found != null && pos.distSqr(found.getFirst()) < bestDistance) {
                bestDistance = pos.distSqr(found.getFirst());
                best = found;
            }
        }
        return best;
    }

    private static Pair<BlockPos, Holder<Structure>> nearestInRings(Set<Holder<Structure>> structures, LevelReader level,
            StructureManager structureManager, boolean skipKnown, RandomSpreadStructurePlacement placement, BlockPos pos,
            int radius, long seed) {
        int spacing = placement.spacing();
        int homeX = Math.floorDiv(SectionPos.blockToSectionCoord(pos.getX()), spacing);
        int homeZ = Math.floorDiv(SectionPos.blockToSectionCoord(pos.getZ()), spacing);
        for (int r = 0; r <= radius; r++) {
            Pair<BlockPos, Holder<Structure>> best = null;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    ChunkPos chunk = placement.getPotentialStructureChunk(seed, (homeX + dx) * spacing, (homeZ + dz) * spacing);
                    Pair<BlockPos, Holder<Structure>> found = getStructureGeneratingAt(structures, level, structureManager, skipKnown, placement, chunk);
                    if (found != null && (best == null || pos.distSqr(found.getFirst()) < pos.distSqr(best.getFirst()))) best = found;
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /** The first of the structures that has a valid start in the chunk, at the placement's locate position. */
    private static Pair<BlockPos, Holder<Structure>> getStructureGeneratingAt(Set<Holder<Structure>> structures, LevelReader level,
            StructureManager structureManager, boolean skipKnown, StructurePlacement placement, ChunkPos chunk) {
        // Only starts already stored for the chunk count, and skipKnown and level are ignored;
        // Minecraft checks structure presence, may load the chunk for its starts, and with
        // skipKnown skips starts already referenced.
        for (Holder<Structure> holder : structures) {
            for (StructureStart start : structureManager.startsAt(chunk)) {
                if (start.isValid() && start.getStructure() == holder.value()) {
                    return Pair.of(placement.getLocatePos(start.getChunkPos()), holder);
                }
            }
        }
        return null;
    }
}
