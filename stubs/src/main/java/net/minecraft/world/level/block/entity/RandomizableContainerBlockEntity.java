// Stand-in for Minecraft's RandomizableContainerBlockEntity (a chest's or a barrel's): 27 slots, filled
// from its loot table when first looked into.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

public class RandomizableContainerBlockEntity extends BlockEntity implements Container, RandomizableContainer {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.EMPTY));
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public RandomizableContainerBlockEntity(BlockPos pos) {
        super(pos);
    }

    @Override
    public void setLootTable(ResourceKey<LootTable> table, long seed) {
        lootTable = table;
        lootTableSeed = seed;
    }

    /** rolls its loot table into it, once */
    private void unpackLootTable() {
        if (lootTable == null || !(level instanceof ServerLevel l)) return;
        List<ItemStack> loot = l.getServer().reloadableRegistries().getLootTable(lootTable)
                .getRandomItems(new LootParams.Builder(l).create(LootContextParamSets.CHEST), lootTableSeed);
        lootTable = null;
        // Minecraft scatters loot into random slots and may split stacks; here it fills slots in
        // order from the first.
        for (int i = 0; i < loot.size() && i < items.size(); i++) items.set(i, loot.get(i));
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        unpackLootTable();
        return items.get(slot);
    }

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
    }
}
