/*
 * Brackets each Structure.generate call: the flag is set on entry from SkyblockData.level for this
 * structure and cleared on return.
 */
package com.velvinex.skyblock.mixin;

import com.velvinex.skyblock.SkyblockData;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Flags whether the structure being generated is a level structure for the duration of generate().
@Mixin(Structure.class)
public abstract class StructureMixin {

    @Inject(method = "generate", at = @At("HEAD"))
    private void arcadia$beginLevel(CallbackInfoReturnable<StructureStart> cir) {
        // The cast through Object lets the mixin pass itself as the target Structure.
        SkyblockData.beginLevel(SkyblockData.level((Structure) (Object) this));
    }

    @Inject(method = "generate", at = @At("RETURN"))
    private void arcadia$endLevel(CallbackInfoReturnable<StructureStart> cir) {
        // RETURN covers each return in generate, so later structures start unflagged.
        SkyblockData.beginLevel(false);
    }
}
