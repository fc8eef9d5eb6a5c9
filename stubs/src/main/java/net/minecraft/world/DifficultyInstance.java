// Stand-in for Minecraft's DifficultyInstance: here, the world's difficulty alone.
package net.minecraft.world;

public record DifficultyInstance(Difficulty getDifficulty) {
}
