// Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets a level can place, the placements of
// each structure, and the ring positions of concentric-ring placements.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private final Map<Structure, List<StructurePlacement>> placementsForStructure = new HashMap<>();
    private final Map<ConcentricRingsStructurePlacement, List<ChunkPos>> ringPositions = new HashMap<>();

    private ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = possibleStructureSets;
        for (Holder<StructureSet> set : possibleStructureSets) {
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                placementsForStructure.computeIfAbsent(entry.structure().value(), s -> new ArrayList<>()).add(set.value().placement());
            }
        }
    }

    /** The sets with a structure that can stand in one of the biome source's biomes. */
    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomeSource,
            Registry<StructureSet> sets) {
        Set<Holder<Biome>> biomes = biomeSource.possibleBiomes();
        List<Holder<StructureSet>> possible = new ArrayList<>();
        sets.holders().forEach(set -> {
            boolean fits = set.value().structures().stream().anyMatch(e -> e.structure().isBound()
                    && biomes.stream().anyMatch(b -> e.structure().value().biomes().contains(b)));
            if (fits) possible.add(set);
        });
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, possible);
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        return placementsForStructure.getOrDefault(structure.value(), List.of());
    }

    public synchronized List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        // Positions are made on first request for any placement; Minecraft makes them up front for
        // its own sets' placements and gives null for any other.
        return ringPositions.computeIfAbsent(placement, this::ringPositions);
    }

    private List<ChunkPos> ringPositions(ConcentricRingsStructurePlacement p) {
        List<ChunkPos> out = new ArrayList<>();
        LegacyRandomSource random = new LegacyRandomSource(levelSeed ^ p.salt());
        double angle = random.nextDouble() * Math.PI * 2;
        int ring = 0;
        int inRing = 0;
        int perRing = Math.max(1, p.spread());
        for (int i = 0; i < p.count(); i++) {
            double dist = 4 * p.distance() + p.distance() * ring * 6 + (random.nextDouble() - 0.5) * p.distance() * 2.5;
            // The raw ring point is kept; Minecraft searches near each point for one of the
            // placement's preferred biomes and uses the chunk it finds when there is one.
            out.add(new ChunkPos((int) Math.round(Math.cos(angle) * dist), (int) Math.round(Math.sin(angle) * dist)));
            angle += Math.PI * 2 / perRing;
            if (++inRing == perRing) {
                ring++;
                inRing = 0;
                perRing = Math.max(1, Math.min(perRing + 2 * perRing / (ring + 1), p.count() - i - 1));
                angle += random.nextDouble() * Math.PI * 2;
            }
        }
        return List.copyOf(out);
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }
}
