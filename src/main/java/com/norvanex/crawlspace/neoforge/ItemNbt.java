package com.norvanex.crawlspace.neoforge;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Small NBT helpers for building and inspecting item stacks.
 */
final class ItemNbt {
    private ItemNbt() {
    }

    static void name(ItemStack stack, Component name) {
        stack.m_41714_(name);
    }

    static void lore(ItemStack stack, List<? extends Component> lines) {
        ListTag lore = new ListTag();
        for (Component line : lines) {
            // Each lore line is stored as a string tag holding the serialized component, kept in
            // input order.
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        }
        // This replaces the whole Lore list, so an empty list clears any existing lore instead of
        // leaving it.
        stack.m_41698_("display").m_128365_("Lore", lore);
    }

    static void data(ItemStack stack, CompoundTag tag) {
        stack.m_41784_().m_128391_(tag);
    }

    static CompoundTag data(ItemStack stack) {
        return stack.m_41783_();
    }

    /**
     * Cosmetic enchantment glint. Replaces the stack's Enchantments list with a
     * single level-0 entry of crawlspace:glint.
     */
    static void glint(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        ListTag list = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", "crawlspace:glint");
        // Level 0 keeps the entry cosmetic; it exists only so the Enchantments list is non-empty.
        entry.m_128376_("lvl", (short) 0);
        list.add(entry);
        tag.m_128365_("Enchantments", list);
        // Hide the enchantment list from the tooltip.
        tag.m_128405_("HideFlags", tag.m_128451_("HideFlags") | 1);
    }
}
