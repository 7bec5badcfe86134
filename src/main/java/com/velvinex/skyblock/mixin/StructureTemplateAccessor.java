/*
 * Generated getter for StructureTemplate's private palette list, reached by casting a template to
 * this interface.
 */
package com.velvinex.skyblock.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplate.class)
public interface StructureTemplateAccessor {

    @Accessor("palettes")
    List<StructureTemplate.Palette> arcadia$palettes();
}
