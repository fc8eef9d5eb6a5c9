package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.api.CrawlSpaceApi;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.Dice;
import com.norvanex.crawlspace.plan.Gallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * A sentry posted in a room holds a {@code minecraft:goat_horn} in its off hand. Once it spots a
 * player it raises the horn; unless it is killed within the warning time, the horn sounds, and the
 * nearest sleeping encounter rooms on that level wake and come for the player.
 */
public final class Sentries {

    private Sentries() {}

    /** Tag marking a posted sentry. */
    static final String TAG = "crawlspace_sentry";

    /** Chance that a room posts a sentry. */
    static final double CHANCE = 0.5;

    /** Sight range in blocks. */
    private static final int SIGHT = 16;

    /** Sight range in blocks against a sneaking player. */
    private static final int SIGHT_SNEAKING = 8;

    /** Ticks between spotting a player and sounding the horn. */
    private static final int WARNING_TICKS = 60;

    /** How many rooms the horn wakes. */
    private static final int ROOMS = 2;

    /** One posted sentry being watched. */
    private static final class Watch {
        final ServerLevel level;
        final UUID mob;
        final Site site;
        final int li;
        /**
         * -1 until a player is spotted; after that, the level game time at which the horn sounds.
         */
        long hornAt = -1L;

        /** Who the horn is meant for, once the sentry has spotted them. */
        UUID target;

        /** Players already checked for evasion, and whether they slipped past. */
        final Map<UUID, Boolean> asked = new HashMap<>();

        Watch(ServerLevel level, UUID mob, Site site, int li) {
            this.level = level;
            this.mob = mob;
            this.site = site;
            this.li = li;
        }
    }

    private static final Map<UUID, Watch> WATCHES = new HashMap<>();

    /** Does this room on this crawl have a sentry to post? Deterministic in the seed; always on showcase seeds. */
    static boolean posts(Site site, Trigger t) {
        // The roll depends only on the seed, the level and this room's x and z, so the same room
        // on the same seed always gets the same answer.
        return Gallery.on(site.seed()) || Dice.of(site.seed(), t.level(), t.x() * 31L + t.z(), 24135L)
                .chance(CHANCE);
    }

    /** Post the sentry: a name, a horn, and a watch. */
    static void post(ServerLevel level, Mob mob, Site site, int li) {
        mob.addTag(TAG);
        mob.setCustomName(Powers.genusOnly(mob)
                ? Component.literal("Sentry ").withStyle(ChatFormatting.GOLD)
                        .append(mob.getCustomName().copy())
                : Component.literal("Sentry").withStyle(ChatFormatting.GOLD));
        mob.setCustomNameVisible(true);
        mob.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.GOAT_HORN));
        // The horn never drops.
        mob.setDropChance(EquipmentSlot.OFFHAND, 0f);
        // Keyed by mob UUID, so posting the same mob again replaces its watch and forgets earlier
        // evasion checks.
        WATCHES.put(mob.getUUID(), new Watch(level, mob.getUUID(), site, li));
    }

    /** The vigil: the sentry watches for a foe, sounds once, and falls quiet for good. */
    public static void tick(long gameTime) {
        // Checks run only on every fifth tick, so the horn sounds at the first check where level
        // time has reached hornAt, up to four ticks late.
        if (gameTime % 5 != 0 || WATCHES.isEmpty()) return;
        // Iterates a copy because watches are removed inside the loop.
        for (Watch w : new ArrayList<>(WATCHES.values())) {
            Entity e = w.level.getEntity(w.mob);
            // Resolved before the alive check so a fallen sentry can still tell its target; null
            // if that player is offline or none was spotted.
            ServerPlayer target = w.target == null
                    ? null
                    : w.level.getServer().getPlayerList().getPlayer(w.target);
            // An entity that cannot be found, such as one in an unloaded chunk, also ends the
            // watch for good.
            if (!(e instanceof Mob mob) || !mob.isAlive()) {
                // If it fell with its horn raised, say so.
                if (w.hornAt >= 0 && target != null) {
                    Triggers.tell(target, "The sentry falls before it can sound the alarm.");
                }
                WATCHES.remove(w.mob);
                continue;
            }
            long now = w.level.getGameTime();
            // Once hornAt is set, spotting stops and the target stays fixed.
            if (w.hornAt < 0) {
                ServerPlayer seen = spot(w, mob);
                if (seen != null) {
                    // Spotted at time 1000, the horn is due at 1060.
                    w.hornAt = now + WARNING_TICKS;
                    w.target = seen.getUUID();
                    mob.setTarget(seen);
                    w.level.playSound(null, mob.blockPosition(),
                            SoundEvents.ARMOR_EQUIP_GENERIC.value(), SoundSource.HOSTILE, 1f, 0.6f);
                    seen.sendOverlayMessage(Component.literal(
                                    "The sentry raises its horn! Kill it before it sounds the alarm.")
                            .withStyle(ChatFormatting.RED));
                }
                continue;
            }
            if (now < w.hornAt) continue;
            // Removed before sounding, so each sentry sounds at most once.
            WATCHES.remove(w.mob);
            // Target may be null here; rooms still wake, but no mob is turned and no message is
            // sent.
            sound(w, mob, target);
        }
    }

    /** The nearest visible player in sight range; each player gets one evasion check. */
    private static ServerPlayer spot(Watch w, Mob mob) {
        ServerLevel level = w.level;
        ServerPlayer best = null;
        double bestD = Double.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            if (p.isCreative() || p.isSpectator()) continue;
            // Only a player who slipped past is skipped from then on; one who failed the check
            // stays visible.
            if (Boolean.TRUE.equals(w.asked.get(p.getUUID()))) continue; // slipped past once.
            // Sneaking halves the range: 8 blocks, or 64 squared, against 256.
            double range = p.isShiftKeyDown() ? SIGHT_SNEAKING : SIGHT;
            double d = p.distanceToSqr(mob);
            // Cheap distance tests come before the line-of-sight raycast.
            if (d > range * range || d >= bestD) continue;
            if (!mob.hasLineOfSight(p)) continue;
            best = p;
            bestD = d;
        }
        // Only the chosen nearest player is checked, once per watch. If they slip past, nobody is
        // spotted on this pass even if others were in view; the next pass skips them.
        if (best != null && !w.asked.containsKey(best.getUUID())) {
            ServerPlayer p = best;
            // With no perception provider, nobody evades.
            boolean slipped = CrawlSpaceApi.perception()
                    .map(perception -> perception.evades(p, w.li)).orElse(false);
            w.asked.put(p.getUUID(), slipped);
            if (slipped) {
                p.sendOverlayMessage(Component.literal("The sentry's eyes pass over you.")
                        .withStyle(ChatFormatting.GRAY));
                return null;
            }
        }
        return best;
    }

    /** The horn: up to ROOMS sleeping encounter rooms on this level wake, nearest first, and
     *  turn on the target. */
    private static void sound(Watch w, Mob mob, ServerPlayer target) {
        ServerLevel level = w.level;
        BlockPos at = mob.blockPosition();
        level.playSound(null, at, SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(),
                SoundSource.HOSTILE, 6f, 1f);

        CrawlState state = CrawlState.of(level);
        BlockPos o = w.site.origin();
        // Every unfired encounter room on this level that no altar holds asleep.
        List<BlockPos> asleep = new ArrayList<>();
        // asleep and rooms are parallel lists; the same index is always removed from both.
        List<Trigger> rooms = new ArrayList<>();
        for (Trigger t : w.site.built().blueprint().triggers()) {
            BlockPos p = o.offset(t.x(), t.y(), t.z());
            if (!t.kind().isEncounter() || t.level() != w.li
                    || state.hasFired(p) || Altars.sleeps(w.site, t)) continue;
            asleep.add(p);
            rooms.add(t);
        }
        int woke = 0;
        // Picks the nearest remaining room each round, until ROOMS have woken or none are left.
        while (woke < ROOMS && !asleep.isEmpty()) {
            int best = 0;
            for (int k = 1; k < asleep.size(); k++) {
                if (asleep.get(k).distSqr(at) < asleep.get(best).distSqr(at)) best = k;
            }
            BlockPos p = asleep.remove(best);
            Trigger t = rooms.remove(best);
            // Marked fired before waking, so a room that yields nothing is still spent and does
            // not count toward ROOMS.
            state.fire(p);
            if (Bestiary.wake(level, w.site, t) == null) continue; // nothing woke
            woke++;
            // Point the woken mobs at the target.
            if (target != null) {
                // Only crawl mobs within 14 blocks that have no target yet, so mobs already
                // fighting keep their foe.
                for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(p).inflate(14),
                        mm -> mm.entityTags().contains("crawlspace_mob") && mm.getTarget() == null)) {
                    var follow = m.getAttribute(Attributes.FOLLOW_RANGE);
                    // Raises follow range to at least 64 so they can track a distant target; it is
                    // never lowered.
                    if (follow != null && follow.getBaseValue() < 64) follow.setBaseValue(64);
                    m.setTarget(target);
                }
            }
        }
        if (target != null) {
            target.sendOverlayMessage(Component.literal(woke > 0
                            ? "The horn sounds! " + (woke == 1 ? "A room" : "Rooms") + " nearby wake"
                                    + (woke == 1 ? "s" : "") + " and come for you."
                            : "The horn sounds, and echoes. Nothing answers.")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** Drop every watch. */
    public static void clear() {
        WATCHES.clear();
    }
}
