// Stand-in for Minecraft's LootContextParams.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParams {
    public static final String ORIGIN = "origin";
}
