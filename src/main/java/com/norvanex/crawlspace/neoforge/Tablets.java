/*
 * Builds a replay tablet item carrying one random boon and one random bane, and reads that pair
 * back off a stack. make shows the pair's text as lore for the player and stores the constant
 * names under TAG in custom data. traitsOf returns that stored string, or null for any other
 * stack.
 */
package com.norvanex.crawlspace.neoforge;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Replay tablets: a random boon and a random bane for a dungeon. */
public final class Tablets {
	/**
	 * Custom-data key that make writes and traitsOf reads; both must use the same key or tablets
	 * stop being recognised.
	 */
	static final String TAG = "crawlspace_tablet";

	public enum Boon {
		XP("Twice the experience from its monsters"),
		LOOT("Its chests a tier richer"),
		BLESSED("Its blessings last twice as long"),
		GOLD("Its monsters carry gold");

		public final String text;

		Boon(String text) {
			this.text = text;
		}
	}

	public enum Bane {
		TOUGH("Its monsters have half again their health"),
		FIERCE("Its monsters hit half again as hard"),
		HORDE("Half again as many monsters"),
		CHAMPIONS("Champions twice as common");

		public final String text;

		Bane(String text) {
			this.text = text;
		}
	}

	private Tablets() {
	}

	/**
	 * Boon and bane are drawn independently and uniformly, so with four of each every one of the
	 * 16 pairs has a 1 in 16 chance.
	 */
	static ItemStack make(RandomSource random) {
		Boon boon = Boon.values()[random.nextInt(Boon.values().length)];
		Bane bane = Bane.values()[random.nextInt(Bane.values().length)];
		ItemStack t = new ItemStack(Items.FLOW_POTTERY_SHERD);
		// Italic is switched off because custom names and lore otherwise render in italics.
		t.set(DataComponents.CUSTOM_NAME, Component.literal("Replay Tablet").withStyle(s -> s.withItalic(false).withColor(ChatFormatting.AQUA)));
		t.set(DataComponents.LORE, new ItemLore(List.of(
				Component.literal("+ " + boon.text).withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GREEN)),
				Component.literal("- " + bane.text).withStyle(s -> s.withItalic(false).withColor(ChatFormatting.RED)),
				Component.literal("Use it in a dungeon: it wakes again, harder, for everyone in it.").withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY)))));
		CompoundTag tag = new CompoundTag();
		// Stored as constant names joined by a colon, e.g. "LOOT:HORDE", so renaming a constant
		// changes what new tablets carry.
		tag.putString(TAG, boon.name() + ":" + bane.name());
		t.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		t.set(DataComponents.RARITY, Rarity.RARE);
		t.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		return t;
	}

	/** The "BOON:BANE" string off a stack, or null if it is not one of ours. */
	static String traitsOf(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null) {
			return null;
		}
		// getStringOr yields "" when the key is absent, so a stack with other custom data but no
		// tablet key also returns null.
		String s = data.copyTag().getStringOr(TAG, "");
		return s.isEmpty() ? null : s;
	}
}
