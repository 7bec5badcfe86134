// Stand-in for Minecraft's IglooStructure: one igloo piece at the surface of the chunk's middle.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.Optional;

public class IglooStructure extends Structure {
    public IglooStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos cp = context.chunkPos();
        int x = cp.getMinBlockX() + 8;
        int z = cp.getMinBlockZ() + 8;
        int y = context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        BlockPos pos = new BlockPos(x, y, z);
        // The game rolls a random rotation and may add basement pieces, whereas this stub always
        // adds one unrotated top piece.
        return Optional.of(new GenerationStub(pos, builder -> builder.addPiece(new IglooPieces.IglooPiece(
                context.structureTemplateManager(), IglooPieces.STRUCTURE_LOCATION_IGLOO, pos, Rotation.NONE))));
    }
}
