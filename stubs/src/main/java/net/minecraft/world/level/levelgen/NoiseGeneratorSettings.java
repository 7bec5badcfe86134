// Stand-in for Minecraft's NoiseGeneratorSettings: the height range, sea level and terrain shape of a dimension,
// with plain deterministic height and biome functions of the seed in place of the game's noise router.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

import java.util.List;

public record NoiseGeneratorSettings(int minY, int height, int seaLevel, int baseHeight, int amplitude, boolean ceiling,
        List<ResourceKey<Biome>> land, boolean oceans) {
    public static final NoiseGeneratorSettings OVERWORLD = new NoiseGeneratorSettings(-64, 384, 63, 66, 28, false,
            List.of(Biomes.PLAINS, Biomes.FOREST, Biomes.DESERT, Biomes.BADLANDS, Biomes.TAIGA, Biomes.SNOWY_PLAINS,
                    Biomes.JUNGLE, Biomes.SAVANNA, Biomes.SWAMP), true);
    public static final NoiseGeneratorSettings NETHER = new NoiseGeneratorSettings(0, 256, 32, 50, 14, true,
            List.of(Biomes.NETHER_WASTES, Biomes.CRIMSON_FOREST, Biomes.SOUL_SAND_VALLEY), false);
    public static final NoiseGeneratorSettings END = new NoiseGeneratorSettings(0, 256, 0, 56, 10, false,
            List.of(Biomes.THE_END, Biomes.END_HIGHLANDS), false);

    /** The first free y above the terrain at a column. */
    public int surface(long seed, int x, int z) {
        double n = 0.7 * noise(seed, x, z, 160) + 0.3 * noise(seed ^ 0x9E3779B97F4A7C15L, x, z, 40);
        return baseHeight + (int) Math.round(n * amplitude);
    }

    /** The biome at a block column: oceans and beaches by height where the dimension has them, else a
     * land biome picked by a second, broader noise. */
    public ResourceKey<Biome> biome(long seed, int x, int z) {
        if (oceans) {
            int h = surface(seed, x, z);
            if (h < seaLevel - 12) return Biomes.DEEP_OCEAN;
            if (h < seaLevel - 2) return Biomes.OCEAN;
            if (h < seaLevel + 1) return Biomes.BEACH;
        }
        double t = (noise(seed ^ 0x5DEECE66DL, x, z, 320) + 1) / 2;
        return land.get(Math.min(land.size() - 1, (int) (t * land.size())));
    }

    /** Smooth value noise in [-1, 1] over cells of the given size. */
    static double noise(long seed, int x, int z, int cell) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double fx = smooth((x - cx * (double) cell) / cell);
        double fz = smooth((z - cz * (double) cell) / cell);
        double a = lattice(seed, cx, cz), b = lattice(seed, cx + 1, cz);
        double c = lattice(seed, cx, cz + 1), d = lattice(seed, cx + 1, cz + 1);
        double top = a + (b - a) * fx;
        double bottom = c + (d - c) * fx;
        return top + (bottom - top) * fz;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lattice(long seed, int x, int z) {
        long h = seed ^ (x * 0x632BE59BD9B4E019L) ^ (z * 0x8CB92BA72F3D8DD7L);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53 * 2 - 1;
    }
}
