// Stand-in for Minecraft's ItemEntity: a stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.ITEM, level);
        this.item = item;
        // Minecraft also gives a new item entity a random push and yaw; here it stays still.
        snapTo(x, y, z, 0, 0);
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public String toString() {
        return super.toString() + " " + item;
    }
}
