package com.norvanex.crawlspace.neoforge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * What a level remembers of its dungeons: the positions that have fired, keyed strings, and the
 * sites raised in it. The level's saved data, so it lasts through a restart.
 */
public final class CrawlState extends SavedData {

    /** Its place in the level's data storage; its saved form is one compound tag. */
    private static final SavedDataType<CrawlState> TYPE = new SavedDataType<>("crawlspace", CrawlState::new,
            CompoundTag.CODEC.xmap(CrawlState::load, CrawlState::save), null);

    private final Set<Long> fired = new HashSet<>();
    private final Map<String, String> values = new HashMap<>();
    /** The sites raised in this level. */
    final List<Site> sites = new ArrayList<>();
    /** The regions already looked at, whether or not a dungeon fitted there. */
    final Set<Long> regions = new HashSet<>();

    private CrawlState() {}

    static CrawlState of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    boolean hasFired(BlockPos pos) { return fired.contains(pos.asLong()); }

    void fire(BlockPos pos) { fired.add(pos.asLong()); setDirty(); }

    void unfire(BlockPos pos) { fired.remove(pos.asLong()); setDirty(); }

    String get(String key) { return values.get(key); }

    /** A null value removes the key. */
    void put(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
        setDirty();
    }

    /** Its saved form. */
    private CompoundTag save() {
        CompoundTag tag = new CompoundTag(), kept = new CompoundTag();
        ListTag raised = new ListTag();
        tag.putLongArray("fired", fired.stream().mapToLong(Long::longValue).toArray());
        values.forEach(kept::putString);
        tag.put("values", kept);
        for (Site s : sites) {
            CompoundTag site = new CompoundTag();
            site.putLong("origin", s.origin().asLong());
            site.putLong("seed", s.seed());
            if (s.themes != null) site.putString("themes", s.themes);
            raised.add(site);
        }
        tag.put("sites", raised);
        tag.putLongArray("regions", regions.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    /** Read back from its saved form. */
    private static CrawlState load(CompoundTag tag) {
        CrawlState state = new CrawlState();
        for (long p : tag.getLongArray("fired").orElse(new long[0])) state.fired.add(p);
        CompoundTag kept = tag.getCompoundOrEmpty("values");
        for (String key : kept.keySet()) state.values.put(key, kept.getStringOr(key, ""));
        ListTag raised = tag.getListOrEmpty("sites");
        for (int i = 0; i < raised.size(); i++) {
            CompoundTag site = raised.getCompoundOrEmpty(i);
            state.sites.add(new Site(BlockPos.of(site.getLongOr("origin", 0)), site.getLongOr("seed", 0), site.getStringOr("themes", null)));
        }
        for (long r : tag.getLongArray("regions").orElse(new long[0])) state.regions.add(r);
        return state;
    }
}
