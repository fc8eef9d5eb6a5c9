// Stand-in for Minecraft's BlockState: a block and its property values, kept as text by name.
// A property never set reads as its default.
package net.minecraft.world.level.block.state;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockState(Block block, Map<String, String> values) {
    private static final String[] SIDES = {"north", "east", "south", "west"};

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        String v = values.get(p.getName());
        // A property the state lacks reads as its default here, where Minecraft's getValue throws.
        return v == null ? p.defaultValue() : p.parse(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        return with(p.getName(), p.text(value));
    }

    private BlockState with(String name, String value) {
        Map<String, String> m = new TreeMap<>(values);
        m.put(name, value);
        return new BlockState(block, m);
    }

    /** turned clockwise: its facing, its 16-step rotation, its axis and its four sides */
    public BlockState rotate(Rotation r) {
        Map<String, String> m = new TreeMap<>(values);
        for (int t = 0; t < r.ordinal(); t++) {
            Map<String, String> was = new TreeMap<>(m);
            String f = was.get("facing");
            if (f != null) m.put("facing", Direction.valueOf(f.toUpperCase(Locale.ROOT)).getClockWise().getSerializedName());
            if (was.containsKey("rotation")) m.put("rotation", "" + (Integer.parseInt(was.get("rotation")) + 4) % 16);
            if (was.containsKey("axis")) m.put("axis", Map.of("x", "z", "z", "x").getOrDefault(was.get("axis"), "y"));
            for (int i = 0; i < 4; i++) m.remove(SIDES[i]);
            for (int i = 0; i < 4; i++) if (was.containsKey(SIDES[i])) m.put(SIDES[(i + 1) % 4], was.get(SIDES[i]));
        }
        return new BlockState(block, m);
    }

    /** solid on that face: anything but air and liquids, here */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        // Only air, water and lava fail here, while Minecraft tests the block's collision shape on
        // that face, so a bottom slab's top can fail too.
        return !isAir() && block != Blocks.WATER && block != Blocks.LAVA;
    }

    @Override
    public String toString() {
        String p = values.toString().replace(", ", ",");
        return BuiltInRegistries.BLOCK.getKey(block) + (values.isEmpty() ? "" : "[" + p.substring(1, p.length() - 1) + "]");
    }
}
