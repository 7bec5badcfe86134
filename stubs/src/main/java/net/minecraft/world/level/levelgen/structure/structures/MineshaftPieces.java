// Stand-in for Minecraft's MineshaftPieces: only the corridor, a plank tunnel along its orientation.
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

public final class MineshaftPieces {
    private MineshaftPieces() {}

    /** Fills its box with oak planks around an air core that runs along the orientation (a 3x3 box gives a 1x1 core). */
    public static class MineShaftCorridor extends StructurePiece {
        public MineShaftCorridor(int genDepth, RandomSource random, BoundingBox box, Direction direction) {
            super(StructurePieceType.MINE_SHAFT_CORRIDOR, genDepth, box);
            setOrientation(direction);
        }

        public MineShaftCorridor(StructurePieceSerializationContext context, CompoundTag tag) {
            super(StructurePieceType.MINE_SHAFT_CORRIDOR, tag);
        }

        /**
         * Saves nothing of its own; Minecraft's corridor saves its rails, spider and section
         * count.
         */
        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            // Fills the whole box unconditionally; Minecraft's corridor skips placement near
            // liquid and adds supports, rails, cobwebs and chests.
            BoundingBox b = boundingBox;
            boolean alongZ = getOrientation() == null || getOrientation().getAxis() == Direction.Axis.Z;
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    for (int x = b.minX(); x <= b.maxX(); x++) {
                        boolean wallSide = alongZ ? x == b.minX() || x == b.maxX() : z == b.minZ() || z == b.maxZ();
                        boolean wall = wallSide || y == b.minY() || y == b.maxY();
                        placeBlock(level, wall ? Blocks.OAK_PLANKS.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                                x, y, z, chunkBox);
                    }
                }
            }
        }
    }
}
