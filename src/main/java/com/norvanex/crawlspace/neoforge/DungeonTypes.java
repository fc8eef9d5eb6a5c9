package com.norvanex.crawlspace.neoforge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.Theme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The dungeon types: the catalogue a dungeon's type is drawn from.
 *
 * A type is a named list of themes - level N of the dungeon wears levels[N-1]. The built-in "classic" type
 * always exists; type data loaded by id either adds a new type or retunes the one already loaded under
 * that id, keeping whatever fields the data leaves out.
 *
 * Each type also carries a weight for the weighted draw, an optional entrance style, and the biomes it fits.
 * A type marked "exclusive" that fits a biome is drawn only among the other exclusive types that fit there.
 */
public final class DungeonTypes {

    /** The baseline type: the built-in themes in their built-in order. Exists even with no config at all */
    public static final String CLASSIC = "classic";

    /**
     * One dungeon type. levels[N-1] is the name of the theme level N wears; entrance is an entrance-style
     * id or null to let the biome choose. weight is its relative chance in the weighted draw.
     *
     * biomes / tags are what the type fits - both empty means anywhere. exclusive means that where it fits,
     * only other exclusive types compete with it: see pick()
     */
    public record Type(String id, String name, int weight, List<String> levels, String entrance,
                       int maxLevels, Set<Identifier> biomes, List<TagKey<Biome>> tags, boolean exclusive) {

        /** A type with no biomes and no tags fits anywhere */
        boolean anywhere() { return biomes.isEmpty() && tags.isEmpty(); }

        /**
         * A biome holder with no key can still match through the tags.
         */
        boolean fits(Holder<Biome> biome) {
            return anywhere()
                    || biome.unwrapKey().map(k -> biomes.contains(k.identifier())).orElse(false)
                    || tags.stream().anyMatch(biome::is);
        }
    }

    /** The type that exists with no config at all */
    private static final Type CLASSIC_TYPE = new Type(CLASSIC, "Classic", 10,
            Theme.BY_DEPTH.stream().map(Theme::name).toList(), null, 0, Set.of(), List.of(), false);

    /**
     * Replaced whole by apply() and never changed in place, so a reader sees either the old
     * catalogue or the new one, not a mix.
     */
    private static volatile Map<String, Theme> themes = builtIns();
    private static volatile Map<String, Type> types = Map.of(CLASSIC, CLASSIC_TYPE);

    private DungeonTypes() {}

    /** The id a theme/type is keyed by */
    public static String id(String name) {
        return Theme.id(name);
    }

    private static Map<String, Theme> builtIns() {
        var m = new LinkedHashMap<String, Theme>();
        Theme.BUILT_IN.forEach(t -> m.put(id(t.name()), t));
        return Map.copyOf(m);
    }

    /** A built-in theme by name */
    static Theme builtIn(String name) { return Theme.builtIn(name); }

    /** The theme named (any spelling: "Sunlit Temple" or "sunlit_temple"), or null if none carries that id */
    public static Theme theme(String name) { return themes.get(id(name)); }

    public static Collection<Theme> themes() { return themes.values(); }
    public static Collection<Type> types() { return types.values(); }

    /** The type by id, or null */
    static Type type(String id) { return types.get(id(id)); }

    //#region loading

    /**
     * Install a read. Themes first: a type is rejected outright if one of its levels names no theme that is
     * loaded, so the names are checked against what is actually there
     */
    static void apply(Map<String, Theme> newThemes, Map<String, JsonObject> typeData) {
        // Built-ins go in first, so a loaded theme with the same id replaces the built-in one.
        var t = new LinkedHashMap<String, Theme>(builtIns());
        newThemes.forEach((name, theme) -> t.put(id(name), theme));
        themes = Map.copyOf(t);

        // Classic goes in first, so type data under the id "classic" retunes it with the built-in
        // classic as its base.
        var out = new LinkedHashMap<String, Type>();
        out.put(CLASSIC, CLASSIC_TYPE);

        typeData.forEach((file, json) -> {
            var id = id(file);
            // The base comes from this read only, or from classic. If two files map to one id, the
            // later one retunes the earlier one.
            var type = read(id, json, out.get(id));
            // A rejected type is left out. Whatever was already under its id in this read stays,
            // so a rejected "classic" keeps the built-in one.
            if (type != null) out.put(id, type);
        });
        types = Map.copyOf(out);
    }

    /** base is the type being retuned when one of the same id is already loaded, else null */
    private static Type read(String id, JsonObject json, Type base) {
        String where = "dungeon type '" + id + "'";
        String name = json.has("name") ? json.get("name").getAsString() : (base != null ? base.name() : title(id));
        // A negative weight becomes 0, and pick() never draws a type of weight 0.
        int weight = json.has("weight") ? Math.max(0, json.get("weight").getAsInt())
                : (base != null ? base.weight() : 10);

        // a retune may leave the levels out and keep the previous ones
        List<String> levels = base != null ? base.levels() : List.of();
        if (json.has("levels")) {
            var l = new ArrayList<String>();
            for (var e : json.getAsJsonArray("levels")) {
                // Looks up the themes installed at the top of apply(), which is why themes are
                // installed before any type is read.
                var theme = theme(e.getAsString());
                if (theme == null) {
                    ThemeData.LOG.warn("CrawlSpace {}: no theme called '{}', so the type is skipped. Themes are {}",
                            where, e.getAsString(), themes.values().stream().map(Theme::name).toList());
                    return null;
                }
                l.add(theme.name()); // held as the theme's name
            }
            levels = List.copyOf(l);
        }
        // A new type with no "levels", or with an empty array, is dropped.
        if (levels.isEmpty()) {
            ThemeData.LOG.warn("CrawlSpace {}: it has no \"levels\", so it is skipped", where);
            return null;
        }

        String entrance = json.has("entrance") ? json.get("entrance").getAsString()
                : (base != null ? base.entrance() : null);
        // An unknown style is not fatal: the type loads and the biome picks the entrance.
        if (entrance != null && !Palettes.towerStyles().contains(entrance)) {
            ThemeData.LOG.warn("CrawlSpace {}: no entrance style called '{}', so the biome picks one. Styles are {}",
                    where, entrance, Palettes.towerStyles());
            entrance = null;
        }
        int maxLevels = json.has("max_levels") ? Math.max(0, json.get("max_levels").getAsInt())
                : (base != null ? base.maxLevels() : 0);

        // a retune may leave the biomes out and keep the previous ones, the way entrance does
        Set<Identifier> biomes = base != null ? base.biomes() : Set.of();
        List<TagKey<Biome>> tags = base != null ? base.tags() : List.of();
        if (json.has("biomes")) {
            var ids = new HashSet<Identifier>();
            var tl = new ArrayList<TagKey<Biome>>();
            for (var e : json.getAsJsonArray("biomes")) {
                String s = e.getAsString();
                // A leading '#' marks a tag. A bad entry is skipped but the rest load. If every
                // entry is bad, biomes and tags end up empty and the type fits anywhere.
                var parsed = Identifier.tryParse(s.startsWith("#") ? s.substring(1) : s);
                if (parsed == null) {
                    ThemeData.LOG.warn("CrawlSpace {}: '{}' is not a biome id or #tag", where, s);
                    continue;
                }
                if (s.startsWith("#")) tl.add(TagKey.create(Registries.BIOME, parsed));
                else ids.add(parsed);
            }
            biomes = Set.copyOf(ids);
            tags = List.copyOf(tl);
        }

        boolean exclusive = json.has("exclusive") ? json.get("exclusive").getAsBoolean()
                : (base != null && base.exclusive());

        return new Type(id, name, weight, levels, entrance, maxLevels, biomes, tags, exclusive);
    }

    /** A file with no "name" gets one: the id, made readable - "my_castle" reads "My Castle" */
    static String title(String id) {
        var b = new StringBuilder();
        // Splits on runs of '_', '-' and whitespace and capitalises only the first letter of each
        // word: "my-castle  keep" reads "My Castle Keep", "my_CASTLE" reads "My CASTLE".
        for (var w : id.split("[_\\s-]+")) {
            if (!w.isEmpty()) b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }
    //#endregion

    /**
     * The type for the dungeon at the given seed, or null if none fits the biome.
     *
     * Only types with a weight above 0 that fit the biome take part. If any exclusive, biome-bound type fits,
     * the weighted draw is among those alone; otherwise it is among the rest
     */
    public static Type pick(long seed, Holder<Biome> biome) {
        var exclusive = new ArrayList<Type>();
        var open = new ArrayList<Type>();
        for (var t : types.values()) {
            // Exclusive counts only for a biome-bound type. An exclusive type that fits anywhere
            // competes with the open types.
            if (t.weight() > 0 && t.fits(biome)) (t.exclusive() && !t.anywhere() ? exclusive : open).add(t);
        }

        var from = exclusive.isEmpty() ? open : exclusive;
        if (from.isEmpty()) return null;
        // A single candidate is returned without a roll.
        if (from.size() == 1) return from.get(0);

        double[] w = new double[from.size()];
        for (int i = 0; i < w.length; i++) w[i] = from.get(i).weight();
        return from.get(Dice.of(seed, 0, 0x7E1D).weighted(w));
    }

    /**
     * The theme each level of this type wears, level 1 first.
     *
     * An unchanged classic type with all built-in themes in place returns Theme.BY_DEPTH itself
     */
    public static List<Theme> themesOf(Type type) {
        // The identity check confirms no loaded theme has replaced a built-in under the same name.
        if (type.id().equals(CLASSIC)
                && type.levels().equals(CLASSIC_TYPE.levels())
                && Theme.BUILT_IN.stream().allMatch(t -> theme(t.name()) == t)) {
            return Theme.BY_DEPTH;
        }
        var out = new ArrayList<Theme>();
        for (String name : type.levels()) {
            var t = theme(name);
            // Levels hold theme names, so a reload that drops a theme leaves a name that no longer
            // resolves.
            out.add(t != null ? t : Theme.CRYPT); // a theme missing since the type was read falls back to the crypt
        }
        return List.copyOf(out);
    }

    //#region snapshot

    static String snapshot(List<Theme> byDepth) { return ThemeJson.snapshot(byDepth); }
    static List<Theme> restore(String snapshot) { return ThemeJson.restore(snapshot); }
    //#endregion
}
