// Stand-in for Minecraft's StructurePiece: one part of a structure with its box, orientation and saving.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected BoundingBox boundingBox;
    protected int genDepth;
    private Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = box;
    }

    /** Reads "BB" (six ints), "O" (a 2D direction value, -1 for none) and "GD". */
    protected StructurePiece(StructurePieceType type, CompoundTag tag) {
        this.type = type;
        int[] bb = tag.getIntArray("BB");
        // A missing or short BB gives an all-zero box here, where Minecraft's piece fails to load
        // without a valid box.
        this.boundingBox = bb.length >= 6 ? new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5])
                : new BoundingBox(0, 0, 0, 0, 0, 0);
        // A missing O gives a null orientation here, where Minecraft reads it as 0, which is
        // SOUTH.
        int o = tag.contains("O") ? tag.getInt("O") : -1;
        this.orientation = o == -1 ? null : Direction.from2DDataValue(o);
        this.genDepth = tag.getInt("GD");
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public StructurePieceType getType() {
        return type;
    }

    public Direction getOrientation() {
        return orientation;
    }

    public void setOrientation(Direction orientation) {
        // This setter only stores the direction; Minecraft's also sets the piece's mirror and
        // rotation from it.
        this.orientation = orientation;
    }

    public void move(int dx, int dy, int dz) {
        boundingBox = boundingBox.moved(dx, dy, dz);
    }

    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.STRUCTURE_PIECE.getKey(type)));
        BoundingBox b = boundingBox;
        tag.putIntArray("BB", new int[] {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()});
        tag.putInt("O", orientation == null ? -1 : orientation.get2DDataValue());
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                     RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    /** Writes a block at world coordinates, only inside the chunk box. */
    protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox chunkBox) {
        // Coordinates are used as given, with no replaceability check, where Minecraft maps
        // piece-local coordinates through the orientation first.
        if (chunkBox.isInside(x, y, z)) {
            level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
        }
    }
}
