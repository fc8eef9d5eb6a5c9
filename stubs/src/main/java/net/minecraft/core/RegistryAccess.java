// Stand-in for Minecraft's RegistryAccess: the data-driven registries (enchantments, damage types,
// biomes); with no data pack here, each holds whatever key is asked of it.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
        return new Registry<>(null);
    }
}
