// Stand-in for Minecraft's RandomizableContainer: a container filled from a loot table.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer {
    void setLootTable(ResourceKey<LootTable> table, long seed);

    static void setBlockEntityLootTable(Level level, RandomSource random, BlockPos pos, ResourceKey<LootTable> table) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer c) c.setLootTable(table, random.nextLong());
    }
}
