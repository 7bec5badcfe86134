// Stand-in for Minecraft's SectionPos: a 16x16x16 section position and block/section conversions.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static SectionPos of(ChunkPos pos, int sectionY) {
        return new SectionPos(pos.x, sectionY, pos.z);
    }

    public static SectionPos bottomOf(ChunkAccess chunk) {
        return of(chunk.getPos(), chunk.getMinBuildHeight() >> 4);
    }

    public ChunkPos chunk() {
        return new ChunkPos(getX(), getZ());
    }
}
