// Stand-in for SkyblockBuilder's WorldUtil: skyblock detection, the configured level and spawn directions.
package de.melanx.skyblockbuilder.util;

import de.melanx.skyblockbuilder.world.chunkgenerators.SkyblockNoiseBasedChunkGenerator;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * getConfiguredLevel always returns the overworld in this stub, unlike SkyblockBuilder, which
 * looks up the dimension set in its config.
 */
public class WorldUtil {
    private WorldUtil() {
    }

    public static boolean isSkyblock(Level level) {
        return level instanceof ServerLevel server
                && server.getChunkSource().getGenerator() instanceof SkyblockNoiseBasedChunkGenerator;
    }

    public static ServerLevel getConfiguredLevel(MinecraftServer server) {
        return server.overworld();
    }

    public enum Directions {
        NORTH(180),
        EAST(270),
        SOUTH(0),
        WEST(90);

        private final float yRot;

        Directions(float yRot) {
            this.yRot = yRot;
        }

        public float getYRot() {
            return yRot;
        }

        public static Directions parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }
}
