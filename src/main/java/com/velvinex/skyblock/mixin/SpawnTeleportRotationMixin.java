/*
 * Wraps the player teleport call inside two teleport methods of another mod's helper class. The
 * destination level and coordinates go to SpawnRotation.find, and any array it returns supplies
 * the yaw and pitch before the original call runs.
 */
package com.velvinex.skyblock.mixin;

import com.velvinex.skyblock.compat.SpawnRotation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Teleports made through the spawn mod's TeleportHelper use a stored facing for the target
// position when one is found. Optional: only applies if the spawn mod is present.
@Pseudo
@Mixin(targets = "com.velvinex.spawn.commands.TeleportHelper", remap = false)
public abstract class SpawnTeleportRotationMixin {

    /**
     * require = 0 lets loading continue when a method or its teleportTo call is not found; the
     * wrapper then never runs.
     */
    @WrapOperation(
            method = {
                    "teleportNow(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/server/level/ServerLevel;)Z",
                    "executeTP(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/server/level/ServerLevel;)V"
            },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z"),
            require = 0
    )
    private static boolean arcadia_skyblock$storedRotation(ServerPlayer player, ServerLevel level, double x,
                                                           double y, double z, Set<RelativeMovement> relative,
                                                           float yRot, float xRot,
                                                           Operation<Boolean> original) {
        // A null result keeps the rotation the helper asked for.
        float[] stored = SpawnRotation.find(level, x, y, z);
        if (stored != null) {
            // Index 0 becomes yaw (yRot) and index 1 becomes pitch (xRot), matching teleportTo's
            // parameter order.
            yRot = stored[0];
            xRot = stored[1];
        }
        // Player, position and relative-movement set pass through unchanged, and the original
        // boolean goes back to the helper.
        return original.call(player, level, x, y, z, relative, yRot, xRot);
    }
}
