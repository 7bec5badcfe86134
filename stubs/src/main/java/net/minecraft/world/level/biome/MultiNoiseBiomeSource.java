// Stand-in for Minecraft's MultiNoiseBiomeSource: biomes from the dimension's plain height and biome functions.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import java.util.LinkedHashSet;
import java.util.Set;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Registry<Biome> biomes;
    private final NoiseGeneratorSettings settings;
    private final Set<Holder<Biome>> possible = new LinkedHashSet<>();

    public MultiNoiseBiomeSource(Registry<Biome> biomes, NoiseGeneratorSettings settings) {
        this.biomes = biomes;
        this.settings = settings;
        for (ResourceKey<Biome> key : settings.land()) possible.add(biomes.getHolderOrThrow(key));
        if (settings.oceans()) {
            possible.add(biomes.getHolderOrThrow(Biomes.OCEAN));
            possible.add(biomes.getHolderOrThrow(Biomes.DEEP_OCEAN));
            possible.add(biomes.getHolderOrThrow(Biomes.BEACH));
        }
    }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        return possible;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Ignores quartY and picks by seed and block x and z only; the game's source matches the
        // sampler's climate values.
        return biomes.getHolderOrThrow(settings.biome(sampler.seed(), QuartPos.toBlock(quartX), QuartPos.toBlock(quartZ)));
    }
}
