package com.norvanex.crawlspace.neoforge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * What a level remembers of its dungeons: the positions that have fired, keyed strings, and the
 * sites raised in it. Held in memory per level, for as long as the level lives.
 */
public final class CrawlState {

    private static final Map<ServerLevel, CrawlState> LEVELS = new WeakHashMap<>();

    private final Set<Long> fired = new HashSet<>();
    private final Map<String, String> values = new HashMap<>();
    /** The sites raised in this level. */
    final List<Site> sites = new ArrayList<>();
    /** The regions already looked at, whether or not a dungeon fitted there. */
    final Set<Long> regions = new HashSet<>();

    private CrawlState() {}

    static synchronized CrawlState of(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new CrawlState());
    }

    boolean hasFired(BlockPos pos) { return fired.contains(pos.asLong()); }

    void fire(BlockPos pos) { fired.add(pos.asLong()); }

    void unfire(BlockPos pos) { fired.remove(pos.asLong()); }

    String get(String key) { return values.get(key); }

    /** A null value removes the key. */
    void put(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }
}
