// Stand-in for Minecraft's player Inventory: 36 slots, the selected one held in the main hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    private int selected;

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    /** onto stacks of the same item and data (up to 64), then into empty slots; true when all of it went in */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) {
                items.set(i, stack.copy());
                stack.setCount(0);
            } else if (ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < 64) {
                int n = Math.min(64 - s.getCount(), stack.getCount());
                s.setCount(s.getCount() + n);
                stack.shrink(n);
            }
        }
        return stack.isEmpty();
    }
}
