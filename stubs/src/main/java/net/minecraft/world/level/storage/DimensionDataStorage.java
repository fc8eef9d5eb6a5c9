// Stand-in for Minecraft's DimensionDataStorage: a level's saved data by type, and their saved forms by id
// (the level's data folder, kept in memory). A data is read from its saved form, or made new, when first
// asked for.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();
    private final Map<String, Tag> folder = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> folder.containsKey(type.id()) ? type.codec().read(folder.get(type.id()))
                : type.constructor().get());
    }

    /** the level closes: each changed data is written to its saved form, and all are let go (the next ask reads them back) */
    @SuppressWarnings("unchecked")
    public void close() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) folder.put(type.id(), ((Codec<SavedData>) type.codec()).write(data));
        });
        cache.clear();
    }
}
