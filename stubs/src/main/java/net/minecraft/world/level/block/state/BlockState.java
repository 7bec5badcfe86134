// Stand-in for Minecraft's BlockState: a block with one value per property; states are shared per block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Shape and support answers here come from the block's kind alone and ignore level and position,
 * where Minecraft reads each state's shapes: a solid-kind block is sturdy on every face and a
 * thin-kind block collides as a full cube.
 */
public final class BlockState {
    private final Block block;
    private final Map<String, Comparable<?>> values;

    public BlockState(Block block, Map<String, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag);
    }

    public boolean isAir() {
        return block.kind() == Block.Kind.AIR;
    }

    public boolean hasProperty(Property<?> property) {
        return block.getProperties().contains(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(values.get(property.getName()));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<String, Comparable<?>> next = new TreeMap<>(values);
        next.put(property.getName(), value);
        return block.state(next);
    }

    /** The state turned with a structure: a horizontal facing turns with it. */
    public BlockState rotate(Rotation rotation) {
        // Only a horizontal facing turns; Minecraft asks the block, which also turns axes,
        // sixteen-step rotations and side connections.
        Direction d = facing();
        return d == null ? this : withFacing(rotation.rotate(d));
    }

    /** The state flipped with a structure: a horizontal facing across the flipped axis turns around. */
    public BlockState mirror(Mirror mirror) {
        Direction d = facing();
        boolean flips = d != null && ((mirror == Mirror.LEFT_RIGHT && d.getAxis() == Direction.Axis.Z)
                || (mirror == Mirror.FRONT_BACK && d.getAxis() == Direction.Axis.X));
        return flips ? withFacing(d.getOpposite()) : this;
    }

    private Direction facing() {
        return hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? getValue(BlockStateProperties.HORIZONTAL_FACING) : null;
    }

    private BlockState withFacing(Direction d) {
        return d == null ? this : setValue(BlockStateProperties.HORIZONTAL_FACING, d);
    }

    public FluidState getFluidState() {
        // Any fluid-kind block is a source here; Minecraft's liquid gives a flowing state when its
        // level is above zero.
        return block.kind() == Block.Kind.FLUID ? FluidState.SOURCE : FluidState.EMPTY;
    }

    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return block.kind() == Block.Kind.SOLID;
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return block.kind() == Block.Kind.SOLID;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.kind() == Block.Kind.SOLID || block.kind() == Block.Kind.THIN ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean canSurvive(BlockGetter level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public boolean isSolid() {
        return block.kind() == Block.Kind.SOLID || block.kind() == Block.Kind.THIN;
    }

    /** The state as a block state string, such as minecraft:oak_log[axis=y]. */
    @Override
    public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (values.isEmpty() || block == Blocks.AIR) return id;
        return id + values.entrySet().stream()
                .map(e -> e.getKey() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private String name(String property, Comparable<?> value) {
        for (Property p : block.getProperties()) {
            if (p.getName().equals(property)) return p.getName(value);
        }
        return String.valueOf(value);
    }
}
