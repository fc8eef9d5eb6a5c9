// Stand-in for Minecraft's ItemStack: an item, a count and its data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.enchantment.Enchantment;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private static final DataComponentType<Map<String, Integer>> ENCHANTMENTS = new DataComponentType<>("enchantments");
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void shrink(int n) {
        count -= n;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Enchantments are kept as id-to-level strings in a plain map, not Minecraft's component,
        // and re-enchanting overwrites the level where Minecraft keeps the higher one.
        Map<String, Integer> e = new HashMap<>(components.containsKey(ENCHANTMENTS) ? get(ENCHANTMENTS) : Map.of());
        e.put(enchantment.key().identifier().toString(), level);
        set(ENCHANTMENTS, e);
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int n) {
        ItemStack s = new ItemStack(item, n);
        s.components.putAll(components);
        return s;
    }

    /** same item, same data: the two may share a slot */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    @Override
    public String toString() {
        var name = get(DataComponents.CUSTOM_NAME);
        // Unlike Minecraft, which shows only count and item, this also shows the custom name and
        // enchantments.
        return getCount() + " " + getItem() + (name == null ? "" : " \"" + name.getString() + "\"")
                + (components.containsKey(ENCHANTMENTS) ? " " + get(ENCHANTMENTS) : "");
    }
}
