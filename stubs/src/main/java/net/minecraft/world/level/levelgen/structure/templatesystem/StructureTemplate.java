// Stand-in for Minecraft's StructureTemplate: a box of block infos (palettes) placed turned and flipped.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import java.util.ArrayList;
import java.util.List;

public class StructureTemplate {
    private final List<StructureTemplate.Palette> palettes = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /** An empty template: no palettes, zero size. */
    public StructureTemplate() {
    }

    /** A template with one palette. */
    public StructureTemplate(Vec3i size, List<StructureBlockInfo> blocks) {
        this.size = size;
        this.palettes.add(new Palette(blocks));
    }

    /** A template position mirrored, then turned around the settings' pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(settings, pos);
    }

    public static BlockPos transform(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        switch (settings.getMirror()) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> { }
        }
        int px = settings.getRotationPivot().getX();
        int pz = settings.getRotationPivot().getZ();
        return switch (settings.getRotation()) {
            case NONE -> new BlockPos(x, y, z);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
        };
    }

    /** The chosen palette's infos of one block, at world positions; states unchanged. */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        if (palettes.isEmpty()) return out;
        for (StructureBlockInfo info : settings.getRandomPalette(palettes, origin).blocks()) {
            if (info.state().is(block)) {
                out.add(new StructureBlockInfo(world(settings, info.pos(), origin), info.state(), info.nbt()));
            }
        }
        return out;
    }

    /** The box the template covers when placed at origin with these settings. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        BlockPos a = world(settings, BlockPos.ZERO, origin);
        // Each size minus one is clamped at 0, so an empty template gives a one-block box at
        // origin; Minecraft does not clamp.
        BlockPos far = new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1));
        return BoundingBox.fromCorners(a, world(settings, far, origin));
    }

    /**
     * Writes every block of the chosen palette (air included) inside the settings' box when set.
     * Jigsaw blocks become the block named by their "final_state" (air by default).
     */
    public boolean placeInWorld(WorldGenLevel level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (palettes.isEmpty()) return false;
        BoundingBox clip = settings.getBoundingBox();
        for (StructureBlockInfo info : settings.getRandomPalette(palettes, origin).blocks()) {
            BlockPos pos = world(settings, info.pos(), origin);
            if (clip != null && !clip.isInside(pos)) continue;
            // States are placed unturned and unmirrored and jigsaws are replaced here; Minecraft's
            // placeInWorld rotates and mirrors states and leaves jigsaw replacement to a
            // processor.
            BlockState state = info.state().is(Blocks.JIGSAW) ? finalState(info.nbt()) : info.state();
            level.setBlock(pos, state, flags);
        }
        return true;
    }

    private static BlockPos world(StructurePlaceSettings settings, BlockPos pos, BlockPos origin) {
        BlockPos p = transform(settings, pos);
        return p.offset(origin.getX(), origin.getY(), origin.getZ());
    }

    private static BlockState finalState(CompoundTag nbt) {
        String name = nbt == null ? "" : nbt.getString("final_state");
        int bracket = name.indexOf('[');
        // Properties after '[' are dropped and the default state is used; Minecraft parses the
        // full state string.
        if (bracket >= 0) name = name.substring(0, bracket);
        ResourceLocation id = name.isEmpty() ? null : ResourceLocation.tryParse(name);
        Block block = id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.get(id);
        return block.defaultBlockState();
    }

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = List.copyOf(blocks);
        }

        public List<StructureBlockInfo> blocks() {
            return blocks;
        }
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
