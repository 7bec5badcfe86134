/*
 * Generated getters for a template piece's private template, placement settings and template
 * position, reached by casting a TemplateStructurePiece to this interface.
 */
package com.velvinex.skyblock.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TemplateStructurePiece.class)
public interface TemplateStructurePieceAccessor {

    @Accessor("template")
    StructureTemplate arcadia$template();

    /**
     * The settings carry the rotation and mirror the piece uses when placing its template.
     */
    @Accessor("placeSettings")
    StructurePlaceSettings arcadia$placeSettings();

    @Accessor("templatePosition")
    BlockPos arcadia$templatePosition();
}
