// Stand-in for Minecraft's Heightmap: the kinds of column height, and the top of a column.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether this heightmap stops at the state: surfaces at any block, ocean floors below fluids. */
        public boolean isOpaque(BlockState state) {
            if (state.isAir()) return false;
            if (this == OCEAN_FLOOR || this == OCEAN_FLOOR_WG) return state.isSolid();
            return true;
        }
    }
}
