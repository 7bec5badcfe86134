// Stand-in for Minecraft's StrongholdPieces: only the start room, a hollow stone brick box.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class StrongholdPieces {
    private StrongholdPieces() {}

    /**
     * An 11x7x11 room at y 20..26 with a 1x2 doorway in the north wall at x = minX + 2. It faces
     * SOUTH, so its entrance (local z = 0) is the north wall.
     */
    public static class StartPiece extends StructurePiece {
        public StartPiece(RandomSource random, int blockX, int blockZ) {
            // A fixed room at y 20 facing south; Minecraft's start piece is a 5x11x5 spiral
            // staircase with a random facing, placed at y 64 before the stronghold is moved down.
            super(StructurePieceType.STRONGHOLD_START, 0, new BoundingBox(blockX, 20, blockZ, blockX + 10, 26, blockZ + 10));
            setOrientation(Direction.SOUTH);
        }

        public StartPiece(StructurePieceSerializationContext context, CompoundTag tag) {
            super(StructurePieceType.STRONGHOLD_START, tag);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            BoundingBox b = boundingBox;
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    for (int x = b.minX(); x <= b.maxX(); x++) {
                        boolean shell = x == b.minX() || x == b.maxX() || y == b.minY() || y == b.maxY()
                                || z == b.minZ() || z == b.maxZ();
                        boolean door = z == b.minZ() && x == b.minX() + 2 && (y == b.minY() + 1 || y == b.minY() + 2);
                        placeBlock(level, shell && !door ? Blocks.STONE_BRICKS.defaultBlockState()
                                : Blocks.AIR.defaultBlockState(), x, y, z, chunkBox);
                    }
                }
            }
        }
    }
}
