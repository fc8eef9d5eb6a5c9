// Stand-in for Minecraft's DamageType: only a registry's element type here.
package net.minecraft.world.damagesource;

public final class DamageType {
}
