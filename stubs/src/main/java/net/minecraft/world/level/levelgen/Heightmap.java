// Stand-in for Minecraft's Heightmap: its types (all the same here: the first free block over the highest one).
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING_NO_LEAVES
    }
}
