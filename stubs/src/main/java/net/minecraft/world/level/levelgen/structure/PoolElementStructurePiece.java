// Stand-in for Minecraft's PoolElementStructurePiece: a jigsaw piece placing one pool element.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement element;
    protected BlockPos position;
    private final int groundLevelDelta;
    protected final Rotation rotation;
    private final StructureTemplateManager structureTemplateManager;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position,
                                     int groundLevelDelta, Rotation rotation, BoundingBox box) {
        super(StructurePieceType.JIGSAW, 0, box);
        this.structureTemplateManager = templates;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
    }

    public PoolElementStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(StructurePieceType.JIGSAW, tag);
        this.structureTemplateManager = context.structureTemplateManager();
        this.position = new BlockPos(tag.getInt("pos_x"), tag.getInt("pos_y"), tag.getInt("pos_z"));
        this.groundLevelDelta = tag.getInt("ground_level_delta");
        // An unknown rotation name gives NONE here, where Minecraft's Rotation.valueOf throws.
        this.rotation = rotationByName(tag.getString("rotation"));
        StructureTemplatePool.Projection projection = StructureTemplatePool.Projection.byName(tag.getString("projection"));
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("pool_element"));
        // Every loaded element comes back as a SinglePoolElement with the saved projection, where
        // Minecraft decodes pool_element with the element codec and so keeps the element's own
        // kind.
        this.element = new SinglePoolElement(id == null ? ResourceLocation.withDefaultNamespace("empty") : id,
                projection == null ? StructureTemplatePool.Projection.RIGID : projection);
    }

    private static Rotation rotationByName(String name) {
        for (Rotation r : Rotation.values()) {
            if (r.name().equals(name)) return r;
        }
        return Rotation.NONE;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("pos_x", position.getX());
        tag.putInt("pos_y", position.getY());
        tag.putInt("pos_z", position.getZ());
        tag.putInt("ground_level_delta", groundLevelDelta);
        tag.putString("rotation", rotation.name());
        // Only a single element's template id is written, as a string, and any other kind saves an
        // empty string, where Minecraft encodes the whole element as a tag.
        ResourceLocation id = element instanceof SinglePoolElement single ? single.getTemplateLocation() : null;
        tag.putString("pool_element", id == null ? "" : id.toString());
        tag.putString("projection", element.getProjection().getSerializedName());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        element.place(structureTemplateManager, level, structureManager, generator, position, pivot, rotation,
                chunkBox, random);
    }

    @Override
    public void move(int dx, int dy, int dz) {
        super.move(dx, dy, dz);
        position = position.offset(dx, dy, dz);
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Rotation getRotation() {
        return rotation;
    }

}
