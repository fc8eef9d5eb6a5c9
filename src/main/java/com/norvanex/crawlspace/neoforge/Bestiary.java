package com.norvanex.crawlspace.neoforge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Role;
import com.norvanex.crawlspace.plan.Room;
import com.norvanex.crawlspace.plan.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * The dungeon's monsters: which a theme holds, and who wakes when a room fires. A theme's list is
 * its config's {@code monsters}, else the default list of its flavour.
 */
public final class Bestiary {

    private Bestiary() {}

    /** One monster of a list: its type, and the genus ZombieMod gives it (or null). */
    private record Entry(EntityType<?> type, Identifier genus, String where) {}

    /** The default monsters of each flavour; a flavour not here takes the crypt's. */
    private static final Map<String, List<Entry>> DEFAULTS = Map.of(
            "crypt", plain(EntityTypes.ZOMBIE, EntityTypes.ZOMBIE, EntityTypes.SKELETON, EntityTypes.STRAY),
            "sunken_halls", plain(EntityTypes.DROWNED, EntityTypes.DROWNED, EntityTypes.ZOMBIE),
            "old_mines", plain(EntityTypes.ZOMBIE, EntityTypes.SKELETON, EntityTypes.CAVE_SPIDER),
            "caverns", plain(EntityTypes.SPIDER, EntityTypes.CAVE_SPIDER, EntityTypes.HUSK),
            "deep_halls", plain(EntityTypes.SKELETON, EntityTypes.WITHER_SKELETON, EntityTypes.STRAY));

    /** What each flavour's boss is called. */
    private static final Map<String, String> BOSSES = Map.of("crypt", "crypt lord",
            "sunken_halls", "drowned king", "old_mines", "pit foreman", "caverns", "cavern brute",
            "deep_halls", "deep warden");

    /** The configured lists, by theme id; replaced whole at each server start. */
    private static volatile Map<String, List<Entry>> lists = Map.of();

    /** Spawns a dungeon spawner makes before it is spent. */
    static final int SPAWNS = 16;

    private static List<Entry> plain(EntityType<?>... types) {
        List<Entry> out = new ArrayList<>();
        for (EntityType<?> t : types) out.add(new Entry(t, null, null));
        return List.copyOf(out);
    }

    /**
     * Reads each theme's {@code monsters} list; the themes' config is keyed by theme name (any
     * spelling). An entry is an entity id, or an object with an {@code id} and a {@code genus}; an
     * unknown id is skipped with a warning.
     */
    static void apply(Map<String, JsonObject> themes) {
        Map<String, List<Entry>> out = new HashMap<>();
        themes.forEach((theme, json) -> {
            if (!(json.has("monsters") && json.get("monsters").isJsonArray())) return;
            String where = "theme '" + theme + "' monsters";
            List<Entry> list = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("monsters")) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
                String id = o == null ? e.getAsString() : o.has("id") ? o.get("id").getAsString() : "";
                Identifier type = Identifier.tryParse(id);
                var found = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(type).orElse(null);
                if (found == null) {
                    ThemeData.LOG.warn("CrawlSpace {}: '{}' is not an entity id", where, id);
                    continue;
                }
                list.add(new Entry(found, Genera.parse(o, "genus", where), where));
            }
            // An empty list keeps the flavour's defaults.
            if (!list.isEmpty()) out.put(Theme.id(theme), List.copyOf(list));
        });
        lists = Map.copyOf(out);
    }

    /** A monster of the theme, not yet placed or added to the level; null if its type makes no mob. */
    static Mob make(ServerLevel level, String theme, RandomSource random, EntitySpawnReason reason) {
        List<Entry> list = lists.get(Theme.id(theme));
        if (list == null) list = DEFAULTS.getOrDefault(flavour(theme), DEFAULTS.get("crypt"));
        Entry e = list.get(random.nextInt(list.size()));
        if (!(e.type().create(level, reason) instanceof Mob mob)) return null;
        if (Genera.apply(mob, e.genus(), e.where())) mob.addTag(Powers.GENUS);
        return mob;
    }

    private static String flavour(String theme) {
        Theme t = DungeonTypes.theme(theme);
        return t == null ? "crypt" : t.dressing().flavour();
    }

    /** The boss of a level, as the altars and rumours call it: "the crypt lord". */
    static String bossName(Site site, int level) {
        Theme t = site.built().plan().levels().get(level).theme;
        String title = BOSSES.get(t.dressing().flavour());
        return "the " + (title != null ? title : t.name().toLowerCase(Locale.ROOT) + " lord");
    }

    /**
     * A fired room wakes: a boss or decoy at the first target, monsters at the rest; null when
     * nothing rose.
     */
    static List<Mob> wake(ServerLevel level, Site site, Trigger t) {
        int li = t.level();
        String theme = site.built().plan().levels().get(li).theme.name();
        BlockPos o = site.origin(), room = o.offset(t.x(), t.y(), t.z());
        RandomSource random = level.getRandom();
        List<Mob> out = new ArrayList<>();
        int first = 0;
        if (t.kind() == Trigger.Kind.BOSS || t.kind() == Trigger.Kind.DECOY) {
            first = 1;
            Mob boss = monster(level, theme, o, t.targets()[0]);
            if (boss != null) {
                Powers.elite(boss, li + 2, random, 1 + li / 2);
                AttributeInstance hp = boss.getAttribute(Attributes.MAX_HEALTH);
                if (hp != null) hp.setBaseValue(hp.getBaseValue() * 4 + 10 * li);
                boss.setHealth(boss.getMaxHealth());
                boss.setCustomName(Component.literal(Altars.name(site, li)).withStyle(ChatFormatting.DARK_RED));
                boss.addTag("crawlspace_boss");
                if (t.kind() == Trigger.Kind.DECOY) Decoys.pretend(boss);
                Heroic.strengthen(level, boss);
                level.addFreshEntity(boss);
                Powers.track(level, boss);
                Bosses.track(level, boss, BossEvent.BossBarColor.RED);
                if (Sleepers.sleeps(site, t)) Sleepers.lull(level, boss);
                out.add(boss);
            }
        }
        int spots = t.targets().length - first;
        int n = Heroic.has(level, room, Tablets.Bane.HORDE) ? spots + (spots + 1) / 2 : spots;
        double champions = (0.08 + 0.04 * li) * (Heroic.has(level, room, Tablets.Bane.CHAMPIONS) ? 2 : 1);
        boolean carriers = carries(site, t);
        boolean sentry = t.kind() == Trigger.Kind.ENCOUNTER && Sentries.posts(site, t);
        for (int k = 0; k < n; k++) {
            Mob m = monster(level, theme, o, t.targets()[first + k % spots]);
            if (m == null) continue;
            boolean champion = random.nextDouble() < champions;
            if (champion) Powers.elite(m, li + 1, random, 1 + li / 3);
            if (carriers) m.addTag(Tokens.CARRIER);
            Heroic.strengthen(level, m);
            level.addFreshEntity(m);
            if (champion) Powers.track(level, m);
            if (sentry) {
                Sentries.post(level, m, site, li);
                sentry = false;
            }
            out.add(m);
        }
        return out.isEmpty() ? null : out;
    }

    /** A theme's monster placed at a target: armed as it spawns, kept, and tagged a dungeon mob. */
    private static Mob monster(ServerLevel level, String theme, BlockPos origin, int[] spot) {
        Mob m = make(level, theme, level.getRandom(), EntitySpawnReason.EVENT);
        if (m == null) return null;
        BlockPos at = origin.offset(spot[0], spot[1], spot[2]);
        m.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0);
        m.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        m.setPersistenceRequired();
        m.addTag("crawlspace_mob");
        return m;
    }

    /** Whether this room's monsters carry tokens: the first guard room on a level with a vault. */
    private static boolean carries(Site site, Trigger t) {
        LevelPlan lp = site.built().plan().levels().get(t.level());
        Trigger guard = null;
        boolean vault = false;
        for (Trigger u : site.built().blueprint().triggers()) {
            if (u.level() != t.level()) continue;
            vault |= u.kind() == Trigger.Kind.TOKEN_VAULT;
            Room r = lp.room(lp.region(u.x(), u.z()));
            if (guard == null && u.kind() == Trigger.Kind.ENCOUNTER && r != null && r.role == Role.GUARD) guard = u;
        }
        return vault && t == guard;
    }

    /** A band of n of level li's monsters at a spot, set on the player; how many were made. */
    static int band(ServerLevel level, Site site, int li, BlockPos at, int n, ServerPlayer player) {
        return band(level, site, li, at, n, player, m -> {});
    }

    /** The same, each mob handed to then once it is in the level. */
    static int band(ServerLevel level, Site site, int li, BlockPos at, int n, ServerPlayer player,
                    Consumer<Mob> then) {
        String theme = site.built().plan().levels().get(li).theme.name();
        int made = 0;
        for (int k = 0; k < n; k++) {
            Mob m = monster(level, theme, at, new int[3]);
            if (m == null) continue;
            Heroic.strengthen(level, m);
            level.addFreshEntity(m);
            m.setTarget(player);
            then.accept(m);
            made++;
        }
        return made;
    }

    /** A dungeon spawner counts its spawns; a spent one turns to mossy cobblestone until a restock mends it. */
    public static void onSpawn(FinalizeSpawnEvent e) {
        if (e.getSpawner() == null || !(e.getSpawner().left().orElse(null) instanceof SpawnerBlockEntity sp)
                || !(sp.getLevel() instanceof ServerLevel level) || Dungeons.at(level, sp.getBlockPos()).isEmpty()) return;
        int n = sp.getPersistentData().getIntOr("crawlspace_spawns", 0) + 1;
        sp.getPersistentData().putInt("crawlspace_spawns", n);
        sp.setChanged();
        if (n >= SPAWNS) level.setBlock(sp.getBlockPos(), Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
    }
}
