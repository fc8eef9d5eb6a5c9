// Stand-in for Minecraft's DataFixTypes: the mod's saved data names none (it passes null).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
