// Stand-in for Minecraft's StringRepresentable: a value's name in block state text.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
