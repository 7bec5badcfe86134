/*
 * Mixin accessor applied to SinglePoolElement, so code holding an element can cast it to this
 * interface to reach its template.
 */
package com.velvinex.skyblock.mixin;

import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls the template lookup of a `single_pool_element`.
 */
@Mixin(SinglePoolElement.class)
public interface SinglePoolElementAccessor {

	/**
	 * Mixin generates this body to forward to the target's getTemplate with the given manager.
	 */
	@Invoker("getTemplate")
	StructureTemplate arcadia$getTemplate(StructureTemplateManager templateManager);
}
