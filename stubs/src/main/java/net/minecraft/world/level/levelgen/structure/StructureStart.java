// Stand-in for Minecraft's StructureStart: a structure's pieces in one start chunk, placed and saved.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class StructureStart {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final String INVALID_START_ID = "INVALID";
    public static final StructureStart INVALID_START =
            new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final PiecesContainer pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = pieces;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieces.pieces();
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    /** The pieces' union box as the structure adjusts it (recomputed on every call). */
    public BoundingBox getBoundingBox() {
        // Minecraft computes this box once and keeps it, so later piece moves leave it unchanged
        // there; here each call sees the pieces' current boxes.
        if (structure == null || pieces.isEmpty()) return new BoundingBox(0, 0, 0, 0, 0, 0);
        BoundingBox box = pieces.calculateBoundingBox();
        return this.structure.adjustBoundingBox(box);
    }

    /** Places every piece that reaches into the chunk box. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos) {
        List<StructurePiece> list = pieces.pieces();
        if (list.isEmpty()) return;
        BoundingBox first = list.get(0).getBoundingBox();
        // Minecraft pivots on the first box's centre in x and z at its lowest y, not on its
        // minimum corner as here, so rotated placement can differ.
        BlockPos pivot = new BlockPos(first.minX(), first.minY(), first.minZ());
        // After this loop Minecraft also calls the structure's afterPlace hook with the same
        // arguments and the pieces; this stub stops once the pieces are placed.
        for (StructurePiece piece : list) {
            if (piece.getBoundingBox().intersects(chunkBox)) {
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunkPos, pivot);
            }
        }
    }

    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunkPos) {
        CompoundTag tag = new CompoundTag();
        if (isValid()) {
            Registry<Structure> registry = context.registryAccess().registryOrThrow(Registries.STRUCTURE);
            tag.putString("id", String.valueOf(registry.getKey(structure)));
            tag.putInt("ChunkX", chunkPos.x);
            tag.putInt("ChunkZ", chunkPos.z);
            tag.putInt("references", references);
            List<CompoundTag> children = new ArrayList<>();
            for (StructurePiece piece : pieces.pieces()) children.add(piece.createTag(context));
            tag.putList("Children", children);
        } else {
            tag.putString("id", INVALID_START_ID);
        }
        return tag;
    }

    /** Rebuilds a start from its tag: INVALID_START, or null when the structure is unknown. */
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.getString("id");
        if (INVALID_START_ID.equals(id)) return INVALID_START;
        Registry<Structure> registry = context.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ResourceLocation location = ResourceLocation.tryParse(id);
        Structure structure = location == null ? null : registry.getOptional(location).orElse(null);
        if (structure == null) {
            LOGGER.error("Unknown structure id: {}", id);
            return null;
        }
        ChunkPos chunkPos = new ChunkPos(tag.getInt("ChunkX"), tag.getInt("ChunkZ"));
        int references = tag.getInt("references");
        List<StructurePiece> list = new ArrayList<>();
        for (CompoundTag child : tag.getList("Children")) {
            ResourceLocation typeId = ResourceLocation.tryParse(child.getString("id"));
            StructurePieceType type = typeId == null ? null
                    : BuiltInRegistries.STRUCTURE_PIECE.getOptional(typeId).orElse(null);
            if (type == null) {
                LOGGER.error("Unknown structure piece id: {}", child.getString("id"));
                continue;
            }
            try {
                list.add(type.load(context, child));
            } catch (RuntimeException e) {
                LOGGER.error("Exception loading structure piece with id {}", typeId, e);
            }
        }
        return new StructureStart(structure, chunkPos, references, new PiecesContainer(list));
    }
}
