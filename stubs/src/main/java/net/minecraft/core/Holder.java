// Stand-in for Minecraft's Holder: a value with its key and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public record Holder<T>(T value, ResourceKey<T> key, Set<TagKey<T>> tags) {
    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.ofNullable(key);
    }

    public boolean is(TagKey<T> tag) {
        return tags.contains(tag);
    }
}
