// Stand-in for Minecraft's Structure: settings, a generation point search and the making of a start.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    public TerrainAdjustment terrainAdaptation() {
        return settings.terrainAdaptation();
    }

    /** The box the world keeps for a start: widened by 12 in x and z when terrain is adapted. */
    public BoundingBox adjustBoundingBox(BoundingBox box) {
        if (terrainAdaptation() == TerrainAdjustment.NONE) return box;
        // Minecraft grows the box by 12 on every axis, y included, so its boxes for adapted
        // structures are 24 blocks taller than the ones made here.
        return new BoundingBox(box.minX() - 12, box.minY(), box.minZ() - 12, box.maxX() + 12, box.maxY(), box.maxZ() + 12);
    }

    /** Makes this structure's start for a chunk, or INVALID_START. Always returns normally. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
                                   RandomState randomState, StructureTemplateManager templates, long seed,
                                   ChunkPos chunkPos, int references, LevelHeightAccessor heightAccessor,
                                   Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState,
                templates, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isPresent() && isValidBiome(stub.get(), context)) {
            StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
            StructureStart start = new StructureStart(this, chunkPos, references, builder.build());
            if (start.isValid()) return start;
        }
        return StructureStart.INVALID_START;
    }

    private static boolean isValidBiome(GenerationStub stub, GenerationContext context) {
        BlockPos p = stub.position();
        Holder<Biome> biome = context.biomeSource().getNoiseBiome(QuartPos.fromBlock(p.getX()),
                QuartPos.fromBlock(p.getY()), QuartPos.fromBlock(p.getZ()), context.randomState().sampler());
        return context.validBiome().test(biome);
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step,
                                    TerrainAdjustment terrainAdaptation) {
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
                                    BiomeSource biomeSource, RandomState randomState,
                                    StructureTemplateManager structureTemplateManager, WorldgenRandom random,
                                    long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    Predicate<Holder<Biome>> validBiome) {
        /** A context whose random is seeded from the seed and chunk. */
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator,
                                 BiomeSource biomeSource, RandomState randomState,
                                 StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                                 LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this(registryAccess, chunkGenerator, biomeSource, randomState, structureTemplateManager,
                    makeRandom(seed, chunkPos), seed, chunkPos, heightAccessor, validBiome);
        }

        private static WorldgenRandom makeRandom(long seed, ChunkPos chunkPos) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(seed, chunkPos.x, chunkPos.z);
            return random;
        }
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        /** Runs the generator into a new builder. */
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
