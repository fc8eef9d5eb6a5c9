// Stand-in for Minecraft's block state Property: a name, and its values read from and written to text.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** the value a state holds when it was never set */
    public abstract T defaultValue();

    public abstract T parse(String text);

    public String text(T value) {
        return value.toString();
    }
}
