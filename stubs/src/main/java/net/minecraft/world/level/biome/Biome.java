// Stand-in for Minecraft's Biome: here a biome is only its registry entry and its tags.
package net.minecraft.world.level.biome;

public final class Biome {
}
