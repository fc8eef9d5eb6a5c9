package com.norvanex.crawlspace.neoforge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.plan.Theme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * The themes and dungeon types read from config/crawlspace/themes/*.json and
 * config/crawlspace/types/*.json when the server starts. A file named after a built-in theme
 * retunes it; any other theme is read against the crypt.
 */
public final class ThemeData {

    static final Logger LOG = CrawlSpace.LOGGER;

    private ThemeData() {}

    /** config/crawlspace in the folder the server runs in. */
    static Path folder(MinecraftServer server) {
        return server.getServerDirectory().resolve("config").resolve("crawlspace");
    }

    public static void load(MinecraftServer server) {
        Map<String, Theme> themes = new LinkedHashMap<>();
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        read(folder(server).resolve("themes")).forEach((id, json) -> {
            Theme base = Theme.builtIn(id);
            try {
                // A theme is named by its "name", else by its built-in's, else by its file.
                String name = json.has("name") ? json.get("name").getAsString()
                        : base != null ? base.name() : DungeonTypes.title(id);
                themes.put(name, ThemeJson.read(name, json, base != null ? base : Theme.CRYPT));
                byName.put(name, json);
            } catch (RuntimeException e) {
                LOG.warn("CrawlSpace theme '{}' could not be read, so it is skipped: {}", id, e.toString());
            }
        });
        Map<String, JsonObject> types = read(folder(server).resolve("types"));
        DungeonTypes.apply(themes, skipping(types, "types/%s.json"));
        ThemeLoot.apply(skipping(byName, "the loot of theme '%s'"));
        Bestiary.apply(skipping(byName, "the monsters of theme '%s'"));
        LOG.info("CrawlSpace: {} theme file(s) and {} type file(s) read; types {}", themes.size(), types.size(),
                DungeonTypes.types().stream().map(DungeonTypes.Type::id).toList());
    }

    /**
     * The entries, for a reader that goes through them with forEach: an entry it can't read (it
     * throws) is logged as what (a format of its key) and skipped, and the rest are still read.
     */
    private static Map<String, JsonObject> skipping(Map<String, JsonObject> entries, String what) {
        return new LinkedHashMap<>(entries) {
            @Override
            public void forEach(BiConsumer<? super String, ? super JsonObject> action) {
                super.forEach((key, json) -> {
                    try {
                        action.accept(key, json);
                    } catch (RuntimeException e) {
                        LOG.warn("CrawlSpace: {} could not be read, so it is skipped: {}", String.format(what, key), e.toString());
                    }
                });
            }
        };
    }

    /** Each *.json object in dir by its id, in file name order; one that is not is logged and skipped. */
    private static Map<String, JsonObject> read(Path dir) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        if (!Files.isDirectory(dir)) return out;
        List<Path> files;
        try (var list = Files.list(dir)) {
            files = list.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        } catch (Exception e) {
            LOG.warn("CrawlSpace: {} could not be listed: {}", dir, e.toString());
            return out;
        }
        for (Path f : files) {
            String name = f.getFileName().toString();
            try {
                out.put(DungeonTypes.id(name.substring(0, name.length() - 5)),
                        JsonParser.parseString(Files.readString(f)).getAsJsonObject());
            } catch (Exception e) {
                LOG.warn("CrawlSpace: {} is not a JSON object, so it is skipped: {}", f, e.toString());
            }
        }
        return out;
    }
}
