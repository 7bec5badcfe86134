// Stand-in for Minecraft's WorldgenRandom: a random source seeded per world position.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom extends LegacyRandomSource {
    public WorldgenRandom(RandomSource source) {
        super(source.nextLong());
    }

    /** Seeds from the world seed, a cell or chunk position and a salt. */
    public void setLargeFeatureWithSalt(long seed, int x, int z, int salt) {
        setSeed((long) x * 341873128712L + (long) z * 132897987541L + seed + salt);
    }

    public void setLargeFeatureSeed(long seed, int x, int z) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) x * a ^ (long) z * b ^ seed);
    }
}
