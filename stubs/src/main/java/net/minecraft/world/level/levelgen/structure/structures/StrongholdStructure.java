// Stand-in for Minecraft's StrongholdStructure: only the start room, underground at y 20.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;

import java.util.Optional;

public class StrongholdStructure extends Structure {
    public StrongholdStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos cp = context.chunkPos();
        int x = cp.getMinBlockX() + 2;
        int z = cp.getMinBlockZ() + 2;
        // Always y 20; Minecraft moves strongholds to a random depth below sea level.
        return Optional.of(new GenerationStub(new BlockPos(x, 20, z),
                builder -> builder.addPiece(new StrongholdPieces.StartPiece(context.random(), x, z))));
    }
}
