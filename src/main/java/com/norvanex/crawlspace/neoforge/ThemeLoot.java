package com.norvanex.crawlspace.neoforge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A theme's loot: the chest table for each tier, the hoard table for each tier, and the supplies
 * table, read from the theme's `loot` block. A loot id is only taken if it parses as an identifier.
 * A theme that sets none uses the default crawlspace tables.
 */
final class ThemeLoot {

    /** A theme's tables. A null field means the default: `crawlspace:chests/tier<n>` for chests, the chest table one tier up for the hoard, `crawlspace:chests/supplies` for supplies. */
    private record Tables(String[] chests, String[] hoard, String supplies) {}

    /**
     * Replaced whole by apply, so readers see either the old map or the new one. A theme whose
     * loot block is gone drops out on the next apply.
     */
    private static volatile Map<String, Tables> loot = Map.of();

    private ThemeLoot() {}

    /** Reads the loot block of each theme that has one. */
    static void apply(Map<String, JsonObject> themes) {
        Map<String, Tables> out = new HashMap<>();
        themes.forEach((theme, json) -> {
            // A loot value that is not an object is skipped with no warning.
            if (!(json.has("loot") && json.get("loot").isJsonObject())) return;
            JsonObject l = json.getAsJsonObject("loot");
            String where = "theme '" + theme + "' loot";
            out.put(theme, new Tables(tiers(l, "chests", where), tiers(l, "hoard", where),
                    l.has("supplies") && l.get("supplies").isJsonPrimitive() ? id(l.get("supplies").getAsString(), where) : null));
        });
        loot = Map.copyOf(out);
    }

    /** A loot table id, or null with a warning if it does not parse as an identifier. */
    private static String id(String s, String where) {
        Identifier id = Identifier.tryParse(s);
        if (id == null) {
            ThemeData.LOG.warn("CrawlSpace {}: '{}' is not a loot table id", where, s);
            return null;
        }
        return id.toString();
    }

    /** The block's `chests` or `hoard`: one id for every tier, or a list whose last entry fills the rest. */
    private static String[] tiers(JsonObject l, String key, String where) {
        if (!l.has(key)) return null;
        JsonElement e = l.get(key);
        // There are always five tiers; tier n is at index n-1.
        String[] out = new String[5];
        if (e.isJsonArray() && !e.getAsJsonArray().isEmpty()) {
            // A shorter list repeats its last entry: ["a","b"] gives a, b, b, b, b.
            for (int i = 0; i < 5; i++)
                out[i] = id(e.getAsJsonArray().get(Math.min(i, e.getAsJsonArray().size() - 1)).getAsString(), where);
        } else if (e.isJsonPrimitive()) {
            Arrays.fill(out, id(e.getAsString(), where));
        } else {
            // An empty array or an object gives null, so that block falls back to the defaults.
            return null;
        }
        for (String s : out) if (s == null) return null; // one bad id drops the whole list
        return out;
    }

    /** A tier's chest table of this theme, or the default one. */
    static String chest(String theme, int tier) {
        Tables t = loot.get(theme);
        // tier must be 1..5 when the theme has its own chest list, or the index is out of range.
        return t != null && t.chests() != null ? t.chests()[tier - 1] : "crawlspace:chests/tier" + tier;
    }

    /** A tier's hoard table of this theme, or else its chest table one tier up. */
    static String hoard(String theme, int tier) {
        Tables t = loot.get(theme);
        if (t != null && t.hoard() != null) return t.hoard()[tier - 1];
        // Capped at 5, so tier 2 uses chest tier 3 and tier 5 uses chest tier 5.
        return chest(theme, Math.min(5, tier + 1));
    }

    /** The supplies table of this theme, or the default one. */
    static String supplies(String theme) {
        Tables t = loot.get(theme);
        return t != null && t.supplies() != null ? t.supplies() : "crawlspace:chests/supplies";
    }

    /** Writes the theme's own loot, if any, under `loot`. */
    static void export(String theme, JsonObject into) {
        Tables t = loot.get(theme);
        if (t == null) return;
        JsonObject o = new JsonObject();
        if (t.chests() != null) {
            // The full five-entry lists are written, not the short form that was read; reading
            // them back gives the same tables.
            JsonArray a = new JsonArray(); for (String s : t.chests()) a.add(s); o.add("chests", a);
        }
        if (t.hoard() != null) {
            JsonArray a = new JsonArray(); for (String s : t.hoard()) a.add(s); o.add("hoard", a);
        }
        if (t.supplies() != null) o.addProperty("supplies", t.supplies());
        into.add("loot", o);
    }

}
