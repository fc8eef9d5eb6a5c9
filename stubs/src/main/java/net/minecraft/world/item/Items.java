// Stand-in for Minecraft's Items: the items the mod names. Its registry takes any other
// minecraft: id as a plain item.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Registry<Item> REGISTRY = new Registry<>(id -> new Item());
    public static final Item AIR = reg("air"), BONE = reg("bone"), BOW = reg("bow"), CROSSBOW = reg("crossbow"),
            DRAGON_BREATH = reg("dragon_breath"), ECHO_SHARD = reg("echo_shard"),
            FLOW_POTTERY_SHERD = reg("flow_pottery_sherd"), GOAT_HORN = reg("goat_horn"), GOLD_INGOT = reg("gold_ingot"),
            GOLD_NUGGET = reg("gold_nugget"), HEART_OF_THE_SEA = reg("heart_of_the_sea"), IRON_SWORD = reg("iron_sword"),
            SKELETON_SKULL = reg("skeleton_skull"), STONE_SWORD = reg("stone_sword"), TRIAL_KEY = reg("trial_key");

    private static Item reg(String path) {
        return REGISTRY.register(Identifier.withDefaultNamespace(path), new Item());
    }
}
