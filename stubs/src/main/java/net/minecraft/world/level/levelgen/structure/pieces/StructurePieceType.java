// Stand-in for Minecraft's StructurePieceType: loads a saved piece; the constants are registered by id.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.IglooPieces;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftPieces;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdPieces;

@FunctionalInterface
public interface StructurePieceType {
    // Registered when this interface initializes; the registry field is assigned before bootstrap runs.
    StructurePieceType JIGSAW = register("jigsaw", PoolElementStructurePiece::new);
    StructurePieceType IGLOO = register("iglu", IglooPieces.IglooPiece::new);
    StructurePieceType STRONGHOLD_START = register("shstart", StrongholdPieces.StartPiece::new);
    StructurePieceType MINE_SHAFT_CORRIDOR = register("mscorridor", MineshaftPieces.MineShaftCorridor::new);

    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);

    /** Called by BuiltInRegistries; calling it initializes (and so registers) the constants. */
    static void bootstrap() {
    }

    private static StructurePieceType register(String id, StructurePieceType type) {
        BuiltInRegistries.STRUCTURE_PIECE.register(ResourceLocation.withDefaultNamespace(id), type);
        return type;
    }
}
