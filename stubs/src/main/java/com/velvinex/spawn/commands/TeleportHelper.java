// Stand-in for arcadia_spawn's TeleportHelper: moves a player to a position, keeping their rotation.
package com.velvinex.spawn.commands;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class TeleportHelper {
    private TeleportHelper() {
    }

    public static boolean teleportNow(ServerPlayer player, Vec3 pos, ServerLevel level) {
        return player.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), player.getYRot(), player.getXRot());
    }

    public static void executeTP(ServerPlayer player, Vec3 pos, ServerLevel level) {
        player.teleportTo(level, pos.x, pos.y, pos.z, Set.of(), player.getYRot(), player.getXRot());
    }
}
