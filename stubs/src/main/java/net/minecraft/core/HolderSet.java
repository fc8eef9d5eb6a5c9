// Stand-in for Minecraft's HolderSet: here, the tag that names the set.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public record HolderSet<T>(TagKey<T> tag) {
}
