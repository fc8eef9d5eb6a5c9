// Stand-in for Minecraft's EnumProperty.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public final class EnumProperty<E extends Enum<E> & StringRepresentable> extends Property<E> {
    private final E[] values;

    private EnumProperty(String name, E[] values) {
        super(name);
        this.values = values;
    }

    public static <E extends Enum<E> & StringRepresentable> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, type.getEnumConstants());
    }

    @Override
    public E defaultValue() {
        return values[0];
    }

    @Override
    public E parse(String text) {
        for (E e : values) if (e.getSerializedName().equals(text)) return e;
        // Unknown text throws here; Minecraft's parse gives an empty Optional.
        throw new IllegalArgumentException("no " + getName() + " called " + text);
    }

    @Override
    public String text(E value) {
        return value.getSerializedName();
    }
}
