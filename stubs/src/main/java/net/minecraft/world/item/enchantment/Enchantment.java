// Stand-in for Minecraft's Enchantment: only a registry's element type here.
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
