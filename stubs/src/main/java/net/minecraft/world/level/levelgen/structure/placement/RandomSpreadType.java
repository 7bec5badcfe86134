// Stand-in for Minecraft's RandomSpreadType: how a random spread offset is rolled within a cell.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum RandomSpreadType implements StringRepresentable {
    LINEAR, TRIANGULAR;

    public int evaluate(RandomSource random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }

    @Override
    public String getSerializedName() {
        return this == LINEAR ? "linear" : "triangular";
    }
}
