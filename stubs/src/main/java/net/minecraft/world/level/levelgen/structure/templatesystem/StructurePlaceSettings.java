// Stand-in for Minecraft's StructurePlaceSettings: how a template is turned, flipped and clipped when placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import java.util.List;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private BlockPos rotationPivot = BlockPos.ZERO;
    private BoundingBox boundingBox;
    private RandomSource random;

    public StructurePlaceSettings copy() {
        StructurePlaceSettings s = new StructurePlaceSettings();
        s.rotation = rotation;
        s.mirror = mirror;
        s.rotationPivot = rotationPivot;
        s.boundingBox = boundingBox;
        s.random = random;
        return s;
    }

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setMirror(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings setRotationPivot(BlockPos rotationPivot) {
        this.rotationPivot = rotationPivot;
        return this;
    }

    /** The box placement is clipped to; null places everywhere. */
    public StructurePlaceSettings setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }

    /** Kept for callers that set or clear it; palette choice does not use it. */
    public StructurePlaceSettings setRandom(RandomSource random) {
        this.random = random;
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public BlockPos getRotationPivot() {
        return rotationPivot;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** One of the palettes, chosen deterministically from the position. */
    public StructureTemplate.Palette getRandomPalette(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        if (palettes.isEmpty()) throw new IllegalStateException("No palettes");
        if (palettes.size() == 1) return palettes.get(0);
        // Ignores any random from setRandom and seeds from the position alone, with 0 for a null
        // position, whereas Minecraft uses the set random first and falls back to a seed from the
        // position or the clock.
        long seed = pos == null ? 0L : pos.asLong();
        return palettes.get(RandomSource.create(seed).nextInt(palettes.size()));
    }
}
