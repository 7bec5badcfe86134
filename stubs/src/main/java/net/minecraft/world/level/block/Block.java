// Stand-in for Minecraft's Block: a block type with its state properties and plain physical traits.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /** What a block is like: air, a solid cube, a fluid, or a thin block without a full face. */
    public enum Kind { AIR, SOLID, FLUID, THIN, PLANT }

    private final Kind kind;
    private final List<Property<?>> properties;
    private final Map<Map<String, Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();
    private final BlockState defaultState;

    public Block(Kind kind, Property<?>... properties) {
        this.kind = kind;
        this.properties = List.of(properties);
        Map<String, Comparable<?>> values = new TreeMap<>();
        for (Property<?> p : properties) values.put(p.getName(), p.getPossibleValues().getLast());
        this.defaultState = state(values);
    }

    public Block(Kind kind, Map<String, ? extends Comparable<?>> defaults, Property<?>... properties) {
        this.kind = kind;
        this.properties = List.of(properties);
        Map<String, Comparable<?>> values = new TreeMap<>();
        for (Property<?> p : properties) {
            Comparable<?> value = defaults.get(p.getName());
            values.put(p.getName(), value != null ? value : p.getPossibleValues().getLast());
        }
        this.defaultState = state(values);
    }

    /** The one state object for a set of property values, so states compare with ==. */
    public BlockState state(Map<String, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, new TreeMap<>(v)));
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    public Kind kind() {
        return kind;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean hasBlockEntity() {
        return false;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    /** Whether the block can stand at pos: plants need soil below them. */
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        if (kind != Kind.PLANT) return true;
        Block below = level.getBlockState(pos.below()).getBlock();
        return below == Blocks.GRASS_BLOCK || below == Blocks.DIRT || below == Blocks.PODZOL
                || below == Blocks.COARSE_DIRT || below == Blocks.MOSS_BLOCK || below == Blocks.ROOTED_DIRT
                || (this instanceof DoublePlantBlock && below == this);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
