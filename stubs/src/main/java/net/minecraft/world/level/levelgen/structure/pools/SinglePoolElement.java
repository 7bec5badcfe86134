// Stand-in for Minecraft's SinglePoolElement: a pool element that places one structure template.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    protected final Either<ResourceLocation, StructureTemplate> template;

    public SinglePoolElement(ResourceLocation templateId, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = Either.left(templateId);
    }

    /** The template id, or null for an element holding a template directly. */
    public ResourceLocation getTemplateLocation() {
        return template.left().orElse(null);
    }

    // Called by name through a mixin @Invoker.
    private StructureTemplate getTemplate(StructureTemplateManager templates) {
        return template.map(templates::getOrCreate, t -> t);
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        return getTemplate(templates).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos);
    }

    @Override
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, StructureManager structureManager,
                         ChunkGenerator generator, BlockPos pos, BlockPos pivot, Rotation rotation,
                         BoundingBox chunkBox, RandomSource random) {
        // Unlike the game's element, these settings carry no processors, neither the element's
        // processor list nor jigsaw replacement, and placement passes UPDATE_CLIENTS alone, not
        // also UPDATE_KNOWN_SHAPE.
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation).setBoundingBox(chunkBox);
        return getTemplate(templates).placeInWorld(level, pos, pivot, settings, random, Block.UPDATE_CLIENTS);
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}
