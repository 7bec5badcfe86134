// Stand-in for Minecraft's ChunkAccess: one chunk column's blocks (in 16-high sections), biomes (per 4x4x4 cell),
// block entities and structure starts.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ChunkAccess implements BlockGetter, LevelHeightAccessor {
    protected final ChunkPos pos;
    private final int minY;
    private final int height;
    private final BlockState[][] sections;
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private boolean unsaved;

    @SuppressWarnings("unchecked")
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights) {
        this.pos = pos;
        this.minY = heights.getMinBuildHeight();
        this.height = heights.getHeight();
        this.sections = new BlockState[height >> 4][];
        this.biomes = new Holder[4 * 4 * (height >> 2)];
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getMinBuildHeight() {
        return minY;
    }

    @Override
    public int getMaxBuildHeight() {
        return minY + height;
    }

    @Override
    public BlockState getBlockState(BlockPos p) {
        int y = p.getY() - minY;
        if (y < 0 || y >= height) return Blocks.AIR.defaultBlockState();
        BlockState[] section = sections[y >> 4];
        BlockState state = section == null ? null : section[index(p.getX(), y, p.getZ())];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets the block and returns the one it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos p, BlockState state, boolean moved) {
        int y = p.getY() - minY;
        if (y < 0 || y >= height) return null;
        BlockState[] section = sections[y >> 4];
        if (section == null) {
            if (state.isAir()) return null;
            section = sections[y >> 4] = new BlockState[4096];
        }
        int i = index(p.getX(), y, p.getZ());
        BlockState old = section[i] == null ? Blocks.AIR.defaultBlockState() : section[i];
        if (old == state) return null;
        section[i] = state;
        BlockPos key = p.immutable();
        // Any change replaces the block entity, even a property change on the same block, and
        // moved is ignored; Minecraft keeps the entity while the block stays the same.
        blockEntities.remove(key);
        if (state.hasBlockEntity()) blockEntities.put(key, state.getBlock().newBlockEntity(key, state));
        unsaved = true;
        return old;
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos p) {
        return blockEntities.get(p.immutable());
    }

    /** The first free y above the top block of the column for this heightmap. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Scans the column on each call and returns one above the top block the heightmap type
        // counts, or minY if none; Minecraft's chunk reads a stored heightmap and returns the top
        // block's own y.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= minY; y--) {
            if (type.isOpaque(getBlockState(m.set(x, y, z)))) return y + 1;
        }
        return minY;
    }

    /** Calls action for every non-air block, with its position. */
    public void forEachBlock(java.util.function.BiConsumer<BlockPos, BlockState> action) {
        for (int s = 0; s < sections.length; s++) {
            if (sections[s] == null) continue;
            for (int i = 0; i < 4096; i++) {
                BlockState state = sections[s][i];
                if (state != null && !state.isAir()) {
                    action.accept(new BlockPos(pos.getMinBlockX() + (i & 15), minY + (s << 4) + (i >> 8), pos.getMinBlockZ() + ((i >> 4) & 15)), state);
                }
            }
        }
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int qy = Math.clamp(quartY - (minY >> 2), 0, (height >> 2) - 1);
        return biomes[(qy << 4) | ((quartZ & 3) << 2) | (quartX & 3)];
    }

    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx0 = pos.getMinBlockX() >> 2;
        int qz0 = pos.getMinBlockZ() >> 2;
        for (int qy = 0; qy < height >> 2; qy++) {
            for (int qz = 0; qz < 4; qz++) {
                for (int qx = 0; qx < 4; qx++) {
                    biomes[(qy << 4) | (qz << 2) | qx] = resolver.getNoiseBiome(qx0 + qx, (minY >> 2) + qy, qz0 + qz, sampler);
                }
            }
        }
        unsaved = true;
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
        unsaved = true;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        // The live map is returned; Minecraft returns an unmodifiable view.
        return starts;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

}
