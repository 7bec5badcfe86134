// Stand-in for SkyblockBuilder's TemplatesConfig: only the Spawn record (a spawn position and its facing).
package de.melanx.skyblockbuilder.config.common;

import de.melanx.skyblockbuilder.util.WorldUtil;

import net.minecraft.core.BlockPos;

public class TemplatesConfig {
    private TemplatesConfig() {
    }

    public record Spawn(BlockPos pos, WorldUtil.Directions direction) {
    }
}
