// Stand-in for Minecraft's Climate: the sampler handed to biome lookups (the stand-in's biomes need only the seed).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    public record Sampler(long seed) {
    }
}
