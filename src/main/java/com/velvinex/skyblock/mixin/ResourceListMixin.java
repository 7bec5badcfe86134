/*
 * Memoizes a resource list's test result per id in a lazily created concurrent map. The head hook
 * answers from the map and cancels the original test, and the return hook records whatever the
 * test produced. Both hooks use require = 0, so a missing target method is tolerated.
 */
package com.velvinex.skyblock.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Remembers each answer of a resource list's test per id, so repeated questions are
 * answered from memory.
 */
@Pseudo
@Mixin(targets = "org.moddingx.libx.util.data.ResourceList")
public abstract class ResourceListMixin {

    /**
     * Stays null until the first answer is recorded.
     */
    @Unique private volatile Map<ResourceLocation, Boolean> arcadia$answers;

    @Inject(method = "test(Lnet/minecraft/resources/ResourceLocation;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void arcadia$cachedAnswer(ResourceLocation id, CallbackInfoReturnable<Boolean> cir) {
        Map<ResourceLocation, Boolean> answers = arcadia$answers;
        // A null id or an empty memory lets the original test run.
        Boolean known = answers == null || id == null ? null : answers.get(id);
        // Setting the value cancels the call, so the original body is skipped for known ids.
        if (known != null) cir.setReturnValue(known);
    }

    @Inject(method = "test(Lnet/minecraft/resources/ResourceLocation;)Z", at = @At("RETURN"), require = 0)
    private void arcadia$rememberAnswer(ResourceLocation id, CallbackInfoReturnable<Boolean> cir) {
        if (id == null) return;
        Map<ResourceLocation, Boolean> answers = arcadia$answers;
        if (answers == null) {
            answers = new ConcurrentHashMap<>();
            arcadia$answers = answers;
        }
        // getReturnValueZ reads the primitive boolean result of the original test.
        answers.put(id, cir.getReturnValueZ());
    }
}
