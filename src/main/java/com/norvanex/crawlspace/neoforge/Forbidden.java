package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Containers;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The forbidden tomb: a sealed block that, once opened, drops loot and wakes the encounters already cleared
 * on its level. The risen dead stay until that level has been empty of players for a while.
 */
public final class Forbidden {

    private Forbidden() {}

    /** Tag carried by the mobs that rose when a tomb was opened */
    static final String RESTLESS = "crawlspace_restless";

    /** Seconds the opened level must stay empty of players before the dead lie still */
    private static final int EMPTY_FOR = 10;

    /** Per player, the tombs they have already been warned about - so the warning is said once */
    private static final Map<UUID, Set<Long>> WARNED = new HashMap<>();

    /**
     * A player within range of a tomb not yet opened, and not yet warned about it, is told it is there
     */
    static void tick(ServerLevel level, ServerPlayer player, Site site) {
        for (var t : site.built().blueprint().triggers()) {
            if (t.kind() != Trigger.Kind.FORBIDDEN) continue;
            var at = site.origin().offset(t.x(), t.y(), t.z());
            if (!at.closerThan(player.blockPosition(), 6)) continue;

            // add() runs before the hasFired check, so a tomb is marked as warned even when it is
            // already open. A player near an opened tomb is never told about it, then or later.
            if (WARNED.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(at.asLong())
                    && !CrawlState.of(level).hasFired(at)) {
                Triggers.tell(player, "A sealed tomb, chained shut and ringed with skulls. Everything about it says: do not touch.");
            }
        }
    }

    /**
     * Try the interaction: is this the forbidden tomb? Returns true when it handled the use. An opened tomb,
     * or one on Peaceful, only says why nothing happens
     */
    static boolean use(ServerLevel level, ServerPlayer player, Site site, BlockPos pos) {
        var o = site.origin();
        // Blueprint cells are relative to the site origin. Code 0 is an empty cell.
        int code = site.built().blueprint().get(pos.getX() - o.getX(), pos.getY() - o.getY(), pos.getZ() - o.getZ());
        if (code == 0 || Blueprint.part(code) != Part.FORBIDDEN) return false;

        var state = CrawlState.of(level);
        // Checked before Peaceful, so an opened tomb always reads as empty.
        if (state.hasFired(pos)) {
            Triggers.tell(player, "The seal is broken. It is empty now.");
            return true;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            Triggers.tell(player, "The seal will not break. (The world is on Peaceful.)");
            return true;
        }
        // Marked fired before the loot drops, so a second use finds it opened and drops nothing.
        state.fire(pos);

        // a fixed loot table by level: tier 3 near the top, up to tier 5 deeper down
        int li = Blueprint.level(code);
        var loot = level.getServer().reloadableRegistries().getLootTable(
                ResourceKey.create(Registries.LOOT_TABLE,
                        Identifier.fromNamespaceAndPath("crawlspace", "chests/tier" + Math.min(5, 3 + li / 2))));
        var params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos.above()))
                .create(LootContextParamSets.CHEST);
        for (var stack : loot.getRandomItems(params)) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, stack);
        }
        level.sendParticles(ParticleTypes.SOUL, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 60, 1.5, 1, 1.5, 0.05);
        level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.8f, 0.6f);

        // every non-boss encounter already cleared on this level wakes again
        int refilled = 0;
        for (var t : site.built().blueprint().triggers()) {
            if (!t.kind().isEncounter() || t.kind() == Trigger.Kind.BOSS) continue;
            // Only encounters on the tomb's own level that have already fired, i.e. were cleared,
            // are woken.
            if (t.level() != li || !state.hasFired(o.offset(t.x(), t.y(), t.z()))) continue;
            if (Bestiary.wake(level, site, t) != null) {
                refilled++;
                // tag the freshly woken mobs so they can be found again when the dead lie still
                var at = o.offset(t.x(), t.y(), t.z());
                // tickCount < 5 picks out the mobs this wake just spawned and leaves older dungeon
                // mobs in the 14-block box untagged.
                for (var m : level.getEntitiesOfClass(Mob.class,
                        new AABB(at).inflate(14), m1 -> m1.entityTags().contains("crawlspace_mob") && !m1.entityTags().contains(RESTLESS) && m1.tickCount < 5)) {
                    m.addTag(RESTLESS);
                }
            }
        }
        // A rising starts even when nothing was refilled.
        var r = new Rising(level, site, li);
        RISINGS.add(r);
        var msg = Component.literal("The seal breaks. The Restless Dead rise: "
                + (refilled == 0 ? "nothing here was cleared yet, but they are waking."
                        : refilled + (refilled == 1 ? " room" : " rooms") + " you cleared on this level " + (refilled == 1 ? "is" : "are") + " full again.")
                + " Leave the level and they lie still.").withStyle(ChatFormatting.DARK_PURPLE);
        for (var p : onLevel(r)) {
            r.bar.addPlayer(p);
            p.sendSystemMessage(msg);
        }
        CrawlSpace.LOGGER.info("CrawlSpace: the forbidden thing at {} opened; {} room(s) refilled", pos, refilled);
        return true;
    }

    //#region rise and lie still

    /** One opened tomb: the level it opened on, and the bar shown to the players on that level */
    private static final class Rising {
        final ServerLevel level;
        final Site site;
        final int li;
        final ServerBossEvent bar;
        long emptySince = -1; // -1 while there is a player here

        Rising(ServerLevel level, Site site, int li) {
            this.level = level;
            this.site = site;
            this.li = li;
            this.bar = new ServerBossEvent(UUID.randomUUID(), Component.literal("The Restless Dead").withStyle(ChatFormatting.DARK_PURPLE),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        }
    }

    private static final List<Rising> RISINGS = new ArrayList<>();

    /** The players on the opened level, in the dungeon the tomb belongs to */
    private static List<ServerPlayer> onLevel(Rising r) {
        var out = new ArrayList<ServerPlayer>();
        for (var p : r.level.players()) {
            if (Arrivals.levelAt(r.site, p.blockPosition()) == r.li
                    && Dungeons.at(r.level, p.blockPosition()).orElse(null) == r.site) out.add(p);
        }
        return out;
    }

    /**
     * Once a second: the bar follows the players on each opened level, and once a level has been empty of
     * players for EMPTY_FOR seconds its dead lie still
     */
    public static void tick(long gameTime) {
        // Runs every 20 ticks, once a second.
        if (gameTime % 20 != 0 || RISINGS.isEmpty()) return;

        // Iterates over a copy because end() removes from RISINGS.
        for (var r : new ArrayList<>(RISINGS)) {
            var here = onLevel(r);
            // the bar comes and goes with the players on the level
            for (var p : new ArrayList<>(r.bar.getPlayers())) if (!here.contains(p)) r.bar.removePlayer(p);
            for (var p : here) r.bar.addPlayer(p);

            // Any player on the level resets the clock.
            if (!here.isEmpty()) { r.emptySince = -1; continue; }
            final long now = r.level.getGameTime();
            // The first empty second only starts the clock. The dead lie still after EMPTY_FOR *
            // 20 = 200 ticks with nobody on the level.
            if (r.emptySince < 0) { r.emptySince = now; continue; }
            if (now - r.emptySince >= EMPTY_FOR * 20L) end(r);
        }
    }

    private static void end(Rising r) {
        RISINGS.remove(r);
        r.bar.removeAllPlayers();
        int n = 0;
        // Takes every RESTLESS mob within 200 blocks of the site origin, whichever level or tomb
        // raised it, but for those on a level whose rising goes on.
        for (var m : r.level.getEntitiesOfClass(Mob.class,
                new AABB(r.site.origin()).inflate(200), m1 -> m1.entityTags().contains(RESTLESS)
                && RISINGS.stream().noneMatch(o -> Arrivals.levelAt(o.site, m1.blockPosition()) == o.li))) {
            r.level.sendParticles(ParticleTypes.SOUL, m.getX(), m.getY() + 1, m.getZ(), 10, 0.3, 0.6, 0.3, 0.02);
            m.discard();
            n++;
        }
        CrawlSpace.LOGGER.info("CrawlSpace: the Restless Dead lie still ({} gone)", n);
    }
    //#endregion

    //#region the reward on death

    /** A risen mob that dies has a 30% chance to drop one item rolled from the tier 3 chest table */
    static void died(ServerLevel level, Mob mob) {
        // Returns when the roll is above 0.3, so about 30% of restless deaths go on to roll loot.
        if (!mob.entityTags().contains(RESTLESS) || level.getRandom().nextFloat() > 0.3f) return;
        var loot = level.getServer().reloadableRegistries().getLootTable(
                ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("crawlspace", "chests/tier3")));
        var params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, mob.position())
                .create(LootContextParamSets.CHEST);
        var items = loot.getRandomItems(params);
        // Only the first stack of the roll drops.
        if (!items.isEmpty()) mob.spawnAtLocation(level, items.get(0));
    }
    //#endregion

    /** Drop every bar and forget every rising and warning */
    public static void clear() {
        // Bars are emptied before the list is dropped, so no player keeps a bar no rising drives.
        for (var r : RISINGS) r.bar.removeAllPlayers();
        RISINGS.clear();
        WARNED.clear();
    }
}
