// Stand-in for Minecraft's IntegerProperty.
package net.minecraft.world.level.block.state.properties;

public final class IntegerProperty extends Property<Integer> {
    private final int min;

    private IntegerProperty(String name, int min) {
        super(name);
        this.min = min;
    }

    public static IntegerProperty create(String name, int min, int max) {
        // Ignores max, unlike Minecraft, which checks and enforces the range.
        return new IntegerProperty(name, min);
    }

    @Override
    public Integer defaultValue() {
        return min;
    }

    @Override
    public Integer parse(String text) {
        return Integer.valueOf(text);
    }
}
