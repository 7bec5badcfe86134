// Stand-in for Minecraft's StructureManager: a level's structure starts by chunk.
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class StructureManager {
    /** How far, in chunks, a start's pieces may reach from its own chunk. */
    public static final int REACH = 8;

    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    /** The valid starts whose bounding boxes reach the chunk. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> filter) {
        // The game reads the chunk's stored structure references; here every chunk within REACH is
        // scanned, and each box is tested against the chunk.
        List<StructureStart> out = new ArrayList<>();
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                ChunkAccess chunk = level.getChunkSource().getChunkWithStarts(pos.x + dx, pos.z + dz);
                for (StructureStart start : chunk.getAllStarts().values()) {
                    if (!start.isValid() || !filter.test(start.getStructure())) continue;
                    BoundingBox box = start.getBoundingBox();
                    if (box.intersects(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX(), pos.getMaxBlockZ())) out.add(start);
                }
            }
        }
        return out;
    }

    /** The starts made for the chunk itself. */
    public List<StructureStart> startsAt(ChunkPos pos) {
        return List.copyOf(level.getChunkSource().getChunkWithStarts(pos.x, pos.z).getAllStarts().values());
    }

    public StructureStart getStartForStructure(SectionPos section, Structure structure, ChunkAccess chunk) {
        return chunk.getStartForStructure(structure);
    }

    public void setStartForStructure(SectionPos section, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.setStartForStructure(structure, start);
    }
}
