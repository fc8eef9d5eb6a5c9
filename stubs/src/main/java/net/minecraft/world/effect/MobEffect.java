// Stand-in for Minecraft's MobEffect: known by its key.
package net.minecraft.world.effect;

public final class MobEffect {
}
