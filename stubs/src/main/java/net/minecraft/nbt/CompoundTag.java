// Stand-in for Minecraft's CompoundTag: named values (strings, numbers, booleans, long arrays, tags).
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;

public class CompoundTag implements Tag {
    /** a compound tag is its own saved form */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public Tag write(CompoundTag value) {
            return value;
        }

        public CompoundTag read(Tag saved) {
            return (CompoundTag) saved;
        }
    };
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void put(String key, Tag value) {
        values.put(key, value);
    }

    public String getStringOr(String key, String fallback) {
        return values.get(key) instanceof String s ? s : fallback;
    }

    public int getIntOr(String key, int fallback) {
        return values.get(key) instanceof Integer i ? i : fallback;
    }

    public long getLongOr(String key, long fallback) {
        return values.get(key) instanceof Long l ? l : fallback;
    }

    public Optional<long[]> getLongArray(String key) {
        return values.get(key) instanceof long[] a ? Optional.of(a) : Optional.empty();
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return values.get(key) instanceof Boolean b ? b : fallback;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return values.get(key) instanceof ListTag t ? t : new ListTag();
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public void remove(String key) {
        values.remove(key);
    }

    public CompoundTag copy() {
        CompoundTag t = new CompoundTag();
        // This copy is shallow, so nested tags and long arrays stay shared with the original,
        // whereas Minecraft's copy copies each nested tag too.
        t.values.putAll(values);
        return t;
    }

    @Override
    public boolean equals(Object o) {
        // Long arrays compare by identity here, unlike Minecraft, where equal contents make equal
        // tags.
        return o instanceof CompoundTag t && t.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
