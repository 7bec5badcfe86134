// Stand-in for Minecraft's JigsawStructure: the pool's first element at the surface, the second just east of it.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import java.util.List;
import java.util.Optional;

public class JigsawStructure extends Structure {
    private final StructureTemplatePool startPool;

    public JigsawStructure(StructureSettings settings, StructureTemplatePool startPool) {
        super(settings);
        this.startPool = startPool;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        List<StructurePoolElement> elements = startPool.getElements();
        if (elements.isEmpty()) return Optional.empty();
        ChunkPos cp = context.chunkPos();
        BlockPos start = surface(context, cp.getMinBlockX() + 4, cp.getMinBlockZ() + 4);
        StructureTemplateManager templates = context.structureTemplateManager();
        return Optional.of(new GenerationStub(start, builder -> {
            // Uses the pool's first element with no rotation, and adds at most one more piece;
            // Minecraft picks a random start element and rotation and grows the rest through
            // jigsaw connections.
            StructurePoolElement first = elements.get(0);
            BoundingBox box = first.getBoundingBox(templates, start, Rotation.NONE);
            builder.addPiece(new PoolElementStructurePiece(templates, first, start, 0, Rotation.NONE, box));
            if (elements.size() > 1) {
                // Directly east of the first piece, at the surface height there.
                StructurePoolElement second = elements.get(1);
                BlockPos next = surface(context, box.maxX() + 1, box.minZ());
                builder.addPiece(new PoolElementStructurePiece(templates, second, next, 0, Rotation.NONE,
                        second.getBoundingBox(templates, next, Rotation.NONE)));
            }
        }));
    }

    private static BlockPos surface(GenerationContext context, int x, int z) {
        int y = context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
        return new BlockPos(x, y, z);
    }
}
