// Stand-in for Minecraft's DimensionType: height range and whether the dimension has a ceiling.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasCeiling) {
}
