package com.norvanex.crawlspace.neoforge;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.ModList;

/**
 * The optional genus: asks ZombieMod, through a reflective call resolved once, to make a mob a given genus.
 *
 * Without ZombieMod or its API the lookup finds nothing and the mob spawns plain - and that is logged, once
 * per entry and genus, so a genus that does nothing is never silent.
 */
final class Genera {

    private Genera() {}

    /** resolved once: null means ZombieMod, or its API, is not here */
    private static volatile Method apply;
    /**
     * Set before the lookup, so a failed lookup is never retried and apply stays null for the rest
     * of the run.
     */
    private static volatile boolean looked;

    /** warn once per entry and genus, not per spawn */
    private static final Set<String> WARNED =
            ConcurrentHashMap.newKeySet();

    /**
     * Make this mob that genus. The id is handed to ZombieMod as it is; returns true if ZombieMod applied it,
     * and logs once when it did not
     */
    static boolean apply(Mob mob, Identifier genus, String where) {
        if (genus == null) return false;
        var m = method();
        boolean ok = false;
        if (m != null) {
            try {
                // Only a returned Boolean TRUE counts as applied. Null or any other value counts
                // as refused.
                ok = Boolean.TRUE.equals(m.invoke(null, mob, genus));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A throw is logged on every call, and the once-only warning below still follows.
                ThemeData.LOG.warn("CrawlSpace {}: ZombieMod refused genus '{}': {}", where, genus, e.toString());
            }
        }
        // The key pairs entry and genus, so each pair warns once however many mobs spawn.
        if (!ok && WARNED.add(where + "|" + genus)) {
            ThemeData.LOG.warn("CrawlSpace {}: genus '{}' was not applied to a {} ({}), so it spawns as a plain one",
                    where, genus, BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()),
                    m == null ? "ZombieMod, or its API, is not installed" : "unknown genus, or its base is another mob type");
        }
        return ok;
    }

    private static synchronized Method method() {
        if (!looked) {
            looked = true;
            // The class is only looked up when the mod is loaded.
            if (ModList.get().isLoaded("zombiemod")) {
                try {
                    var api = Class.forName("com.norvanex.zombiemod.api.ZombieModApi");
                    apply = api.getMethod("applyGenus", Mob.class, Identifier.class);
                } catch (ReflectiveOperationException | LinkageError e) {
                    // installed but without the API: treated like a missing mod, so genus entries spawn plain
                    ThemeData.LOG.warn("CrawlSpace: ZombieMod is installed but has no ZombieModApi.applyGenus ({}): genus entries spawn plain mobs", e.toString());
                }
            }
        }
        return apply;
    }

    /** The genus id under key, or null if absent or not a valid id */
    static Identifier parse(JsonObject o, String key, String where) {
        if (o == null || !o.has(key)) return null;
        // tryParse gives null for a malformed id, and that null is returned as "no genus".
        var id = o.get(key).isJsonPrimitive() ? Identifier.tryParse(o.get(key).getAsString()) : null;
        if (id == null) ThemeData.LOG.warn("CrawlSpace {}: '{}' is not a genus id", where,
                o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : o.get(key));
        return id;
    }
}
