/*
 * Reads the number of hours a dungeon sleeps before restocking from crawlspace.json in the theme
 * data folder. The value is kept in a volatile field that restockHours() reads.
 */
package com.norvanex.crawlspace.neoforge;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The mod's settings, from config/crawlspace/crawlspace.json: {"restock_hours": 24}. */
public final class CrawlConfig {

    private static volatile int restockHours = 24;

    private CrawlConfig() {}

    /** Hours a dungeon sleeps before it restocks; 0 or less never. */
    static int restockHours() { return restockHours; }

    public static void load(MinecraftServer server) {
        Path file = ThemeData.folder(server).resolve("crawlspace.json");
        // Each load starts again from 24. A deleted file or a dropped key therefore returns to the
        // default instead of keeping the last loaded value.
        int hours = 24;
        if (Files.exists(file)) {
            try {
                var json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (json.has("restock_hours")) hours = json.get("restock_hours").getAsInt();
            } catch (Exception e) {
                // A value that is not a number lands here as well, so the hours stay at 24.
                ThemeData.LOG.warn("CrawlSpace: {} could not be read, so dungeons restock every 24 hours: {}", file, e.toString());
            }
        }
        restockHours = hours;
    }
}
