// Stand-in for Minecraft's BuiltInRegistries: each registry lives with its constants' class, so
// looking one up fills it first.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = Blocks.REGISTRY;
    public static final Registry<Item> ITEM = Items.REGISTRY;
    public static final Registry<EntityType<?>> ENTITY_TYPE = EntityTypes.REGISTRY;
}
