package com.norvanex.crawlspace.neoforge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvanex.crawlspace.plan.Dressing;
import com.norvanex.crawlspace.plan.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a theme from, and writes it to, a JSON object with a `layout` and a `dressing` block.
 *
 * <p>Every field that is not there keeps its base's value.
 *
 * <p>The snapshot lists the theme names by depth and writes each non-built-in theme once, in the
 * same shape, so it can be read back with the same code.
 */
final class ThemeJson {

     /**
      * height_spread is clamped to 0..MAX_SPREAD and room_scale to MIN_SCALE..MAX_SCALE, so any
      * stored theme stays within these limits.
      */
     static final int MAX_SPREAD = 2;
     static final double MIN_SCALE = 0.8;
     static final double MAX_SCALE = 1.3;
    static final Logger LOG = LoggerFactory.getLogger("CrawlSpace");

    private ThemeJson() {}

    // JSON  ->  Theme

     static Theme read(String name, JsonObject json, Theme base) {
        String where = "theme '" + name + "'";
        // A missing or non-object block reads as empty, so every field below keeps its base's
        // value.
        JsonObject l = object(json, "layout", where);

        double[] shapes = weights(l, "shapes", Theme.SHAPES, base.shapeWeights(), where);
        double[] corridors = weights(l, "corridors", Theme.CORRIDORS, base.styleWeights(), where);
        double narrow = unit(l, "narrow_chance", base.narrowChance(), where);
        // intValue truncates before clamping: 1.9 gives 1, 5 gives 2, -1 gives 0.
        int spread = Math.max(0, Math.min(MAX_SPREAD,
                num(l, "height_spread", base.heightSpread(), where).intValue()));
        double pool = unit(l, "pool_chance", base.poolChance(), where);
        // For example 2.0 gives 1.3 and 0.5 gives 0.8.
        double scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE,
                num(l, "room_scale", base.roomScale(), where).doubleValue()));

        Dressing b = base.dressing();
        JsonObject d = object(json, "dressing", where);
        // The name is lowercased and spaces become underscores, so "A B" is looked up as "a_b".
        String flavour = d.has("flavour")
                ? d.get("flavour").getAsString().toLowerCase(Locale.ROOT).replace(' ', '_') : b.flavour();
        // An unknown flavour only warns and keeps the base's, so the rest of the theme still
        // loads.
        if (!Dressing.FLAVOURS.contains(flavour)) {
            LOG.warn("CrawlSpace {}: no flavour called '{}'. Flavours: {}", where, flavour, Dressing.FLAVOURS);
            flavour = b.flavour();
        }
        List<String> clutter = b.clutter();
        // A clutter list replaces the base's whole, even when it is empty. Entries are lowercased
        // but not underscored, and unknown ones are dropped.
        if (d.has("clutter")) {
            clutter = new ArrayList<>();
            for (JsonElement e : d.getAsJsonArray("clutter")) {
                String c = e.getAsString().toLowerCase(Locale.ROOT);
                if (Dressing.CLUTTER.contains(c)) clutter.add(c);
                else LOG.warn("CrawlSpace {}: no clutter called '{}'. Clutter: {}", where, c, Dressing.CLUTTER);
            }
        }
        // Unlike the numbers, the booleans are read with no catch and no warning.
        Dressing dressing = new Dressing(flavour,
                bool(d, "built", b.built()),
                bool(d, "finished", b.finished()),
                bool(d, "columns", b.columns()),
                unit(d, "cobwebs", b.cobwebs(), where),
                unit(d, "shelves", b.shelves(), where),
                clutter,
                unit(d, "overgrowth", b.overgrowth(), where),
                bool(d, "roots", b.roots()),
                unit(d, "niche_statues", b.nicheStatues(), where),
                bool(d, "beams", b.beams()),
                bool(d, "timber", b.timber()),
                unit(d, "panels", b.panels(), where),
                unit(d, "pillar_shelves", b.pillarShelves(), where),
                unit(d, "wall_shelves", b.wallShelves(), where));

        return new Theme(name, shapes, corridors, narrow, spread, pool, scale, dressing);
    }

    // Theme  ->  JSON

     static JsonObject write(Theme t) {
        JsonObject l = new JsonObject();
        l.add("shapes", names(Theme.SHAPES, t.shapeWeights()));
        l.add("corridors", names(Theme.CORRIDORS, t.styleWeights()));
        l.addProperty("narrow_chance", t.narrowChance());
        l.addProperty("height_spread", t.heightSpread());
        l.addProperty("pool_chance", t.poolChance());
        l.addProperty("room_scale", t.roomScale());

        Dressing dr = t.dressing();
        JsonObject d = new JsonObject();
        d.addProperty("flavour", dr.flavour());
        d.addProperty("built", dr.built());
        d.addProperty("finished", dr.finished());
        d.addProperty("columns", dr.columns());
        d.addProperty("cobwebs", dr.cobwebs());
        d.addProperty("shelves", dr.shelves());
        JsonArray c = new JsonArray();
        dr.clutter().forEach(c::add);
        d.add("clutter", c);
        d.addProperty("overgrowth", dr.overgrowth());
        d.addProperty("roots", dr.roots());
        d.addProperty("niche_statues", dr.nicheStatues());
        d.addProperty("beams", dr.beams());
        d.addProperty("timber", dr.timber());
        d.addProperty("panels", dr.panels());
        d.addProperty("pillar_shelves", dr.pillarShelves());
        d.addProperty("wall_shelves", dr.wallShelves());

        JsonObject o = new JsonObject();
        o.add("layout", l);
        o.add("dressing", d);
        return o;
    }

    // helpers

    private static JsonObject names(List<String> names, double[] w) {
        JsonObject o = new JsonObject();
        // names and w pair by index, so w must be at least as long as names.
        for (int i = 0; i < names.size(); i++) o.addProperty(names.get(i), w[i]);
        return o;
    }

    private static JsonObject object(JsonObject json, String key, String where) {
        if (json.has(key) && json.get(key).isJsonObject()) return json.getAsJsonObject(key);
        if (json.has(key)) LOG.warn("CrawlSpace {}: \"{}\" should be an object", where, key);
        return new JsonObject();
    }

    /**
     * Weights by name, in the same order as the names: a missing one keeps the base's, a negative
     * one becomes 0, and if all end up 0 the base's are kept.
     */
    private static double[] weights(JsonObject o, String key, List<String> names, double[] base, String where) {
        // A copy, so the base theme's array is never changed.
        double[] w = base.clone();
        if (!o.has(key)) return w;
        // A `key` that is not an object throws here; only the numeric fields are caught.
        for (var e : o.getAsJsonObject(key).entrySet()) {
            // Keys are lowercased before lookup, so only lowercase names in the list can ever
            // match.
            int i = names.indexOf(e.getKey().toLowerCase(Locale.ROOT));
            if (i < 0) {
                LOG.warn("CrawlSpace {}: no {} called '{}'. They are {}", where, key, e.getKey(), names);
                continue;
            }
            // Negatives become 0: -2 counts as 0.
            w[i] = Math.max(0, e.getValue().getAsDouble());
        }
        double total = 0;
        for (double x : w) total += x;
        // For example, if every weight is 0 or negative, the whole set falls back to the base's,
        // not only the fields that were given.
        if (total <= 0) {
            LOG.warn("CrawlSpace {}: its {} are all 0, so it keeps its base's", where, key);
            return base.clone();
        }
        return w;
    }

    private static Number num(JsonObject o, String key, Number fallback, String where) {
        if (!o.has(key)) return fallback;
        try {
            // A number in quotes is accepted too. The result is always a Double, even when the
            // fallback is an Integer.
            return o.get(key).getAsDouble();
        } catch (RuntimeException e) {
            LOG.warn("CrawlSpace {}: \"{}\" should be a number", where, key);
            return fallback;
        }
    }

    private static double unit(JsonObject o, String key, double fallback, String where) {
        // Clamped to 0..1: 1.5 gives 1 and -0.2 gives 0.
        return Math.max(0, Math.min(1, num(o, key, fallback, where).doubleValue()));
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? o.get(key).getAsBoolean() : fallback;
    }

    // The snapshot: the themes a generated dungeon was raised with.

    /**
     * The snapshot form of [byDepth]: `{ by_depth:[names], themes:{name:{...}} }`.
     *
     * <p>The built-in depth list needs no snapshot, so it gives null. Names repeat per level, and
     * each theme that is not the built-in of its name is written once.
     */
     static String snapshot(List<Theme> byDepth) {
        // An identity test: only the built-in list object itself gives null, and an equal copy is
        // still written.
        if (byDepth == Theme.BY_DEPTH) return null;
        JsonObject o = new JsonObject();
        JsonArray names = new JsonArray();
        JsonObject defs = new JsonObject();
        for (Theme t : byDepth) {
            names.add(t.name());
            // Built-ins are tested by identity. Only the first theme of each name is written, so
            // on restore every depth with that name gets that theme.
            if (Theme.builtIn(t.name()) != t && !defs.has(t.name())) defs.add(t.name(), write(t));
        }
        o.add("by_depth", names);
        o.add("themes", defs);
        return o.toString();
    }

    /**
     * Back to the themes by depth. A written theme is read against the built-in of its name, or
     * the crypt if there is none; an unwritten name is its built-in, or the crypt. Anything that
     * cannot be read gives the built-in depth list.
     */
     static List<Theme> restore(String snapshot) {
        if (snapshot == null || snapshot.isEmpty()) return Theme.BY_DEPTH;
        try {
            JsonObject o = JsonParser.parseString(snapshot).getAsJsonObject();
            JsonObject defs = o.getAsJsonObject("themes");
            Map<String, Theme> made = new HashMap<>();
            List<Theme> out = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("by_depth")) {
                String name = e.getAsString();
                // Each name is read once, and repeated depths share one Theme instance.
                Theme t = made.computeIfAbsent(name, n -> {
                    Theme b = Theme.builtIn(n);
                    if (defs.has(n)) return read(n, defs.getAsJsonObject(n), b != null ? b : Theme.CRYPT);
                    return b != null ? b : Theme.CRYPT; // an unknown name falls back to the crypt
                });
                out.add(t);
            }
            // An empty by_depth gives the built-in list. The result cannot be changed.
            return out.isEmpty() ? Theme.BY_DEPTH : List.copyOf(out);
        } catch (RuntimeException e) {
            LOG.error("CrawlSpace: a dungeon's saved themes could not be read, so it uses the built-in ones: {}",
                    e.toString());
            return Theme.BY_DEPTH;
        }
    }
}
