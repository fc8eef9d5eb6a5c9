// Stand-in for Minecraft's ReloadableServerRegistries: loot tables, read once each from the mods' own
// resources (data/<ns>/loot_table/<path>.json); a missing one is the empty table.
package net.minecraft.server;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private final Map<Identifier, LootTable> tables = new HashMap<>();

    public LootTable getLootTable(ResourceKey<LootTable> key) {
        return tables.computeIfAbsent(key.identifier(), id -> {
            String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
                // Bad JSON throws here on every lookup, since nothing is cached when the lookup
                // fails; Minecraft logs such a table while loading and leaves it out.
                return in == null ? LootTable.EMPTY
                        : new LootTable(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
