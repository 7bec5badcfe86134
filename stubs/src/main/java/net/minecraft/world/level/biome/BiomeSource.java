// Stand-in for Minecraft's BiomeSource: biomes by quarter-block position, and the set of biomes it can give.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

import java.util.Set;

public abstract class BiomeSource implements BiomeResolver {
    public abstract Set<Holder<Biome>> possibleBiomes();

    @Override
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
