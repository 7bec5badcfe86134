// Stand-in for arcadia_spawn's LobbyLocation: one lobby teleport target with its facing.
package com.velvinex.spawn.lobby;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record LobbyLocation(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
}
