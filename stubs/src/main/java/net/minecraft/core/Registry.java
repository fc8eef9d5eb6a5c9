// Stand-in for Minecraft's Registry: values by id. A registry whose stand-in lists no full catalogue
// (blocks, items, the data-driven ones) takes any id of the minecraft namespace as a plain new entry.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> ids = new HashMap<>();
    private final Function<Identifier, T> unlisted;

    public Registry(Function<Identifier, T> unlisted) {
        this.unlisted = unlisted;
    }

    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** null when there is none */
    public T getValue(Identifier id) {
        T v = byId.get(id);
        if (v == null && unlisted != null && id.getNamespace().equals("minecraft")) v = register(id, unlisted.apply(id));
        return v;
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public Identifier getKey(T value) {
        return ids.get(value);
    }

    public Holder<T> getOrThrow(ResourceKey<T> key) {
        return new Holder<>(getValue(key.identifier()), key, Set.of());
    }

    public HolderSet<T> getOrThrow(TagKey<T> tag) {
        return new HolderSet<>(tag);
    }
}
