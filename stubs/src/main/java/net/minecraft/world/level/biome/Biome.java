// Stand-in for Minecraft's Biome: only a registry's element type here; a biome is known by its key.
package net.minecraft.world.level.biome;

public final class Biome {
}
