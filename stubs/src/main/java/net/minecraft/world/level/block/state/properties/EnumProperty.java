// Stand-in for Minecraft's EnumProperty: one of an enum's values, named by their serialized names.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

import java.util.List;

public class EnumProperty<E extends Enum<E> & StringRepresentable> extends Property<E> {
    private final List<E> values;

    protected EnumProperty(String name, Class<E> type, List<E> values) {
        super(name, type);
        // No check for duplicate serialized names; Minecraft's EnumProperty throws when two values
        // share one.
        this.values = List.copyOf(values);
    }

    public static <E extends Enum<E> & StringRepresentable> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }

    public static <E extends Enum<E> & StringRepresentable> EnumProperty<E> create(String name, Class<E> type, List<E> values) {
        return new EnumProperty<>(name, type, values);
    }

    @Override
    public List<E> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(E value) {
        return value.getSerializedName();
    }
}
